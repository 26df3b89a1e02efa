// Stand-in for the host (IDE platform, VCS): called members only.
package com.intellij.openapi.vcs

/** The VCS texts: the key itself stands for the text here. */
object VcsBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = key
}
