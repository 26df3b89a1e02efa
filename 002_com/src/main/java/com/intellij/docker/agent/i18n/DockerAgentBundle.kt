/*
 * Agent message bundle; message returns the text of key filled in with params.
 */
package com.intellij.docker.agent.i18n

import com.intellij.DynamicBundle

object DockerAgentBundle : DynamicBundle("messages.DockerAgentBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
