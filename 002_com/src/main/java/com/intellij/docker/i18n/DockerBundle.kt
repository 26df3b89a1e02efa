/*
 * Main message bundle; message returns the text of key filled in with params.
 */
package com.intellij.docker.i18n

import com.intellij.DynamicBundle

object DockerBundle : DynamicBundle("messages.DockerBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
