// Stand-in for the host (code-with-me platform layer): called members only.
package com.jetbrains.rd.platform.codeWithMe

/** The split-mode texts: the key itself stands for the text here. */
object PlatformSplitBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = key
}

/** Messages by key; the stand-in has no bundle file, so a message is its key and arguments. */
object CodeWithMePlatformBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
