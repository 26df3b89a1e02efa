/*
 * Wraps a directory string in single quotes, so templates becomes 'templates'.
 */
package com.intellij.python.django.model

internal object TemplateDirQuoter : (String) -> String {
  override fun invoke(dir: String): String {
    return "'$dir'"
  }
}
