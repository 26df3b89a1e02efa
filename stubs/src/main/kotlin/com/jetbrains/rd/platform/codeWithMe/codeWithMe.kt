// Stand-in for the host (shared-session message bundle of the IDE platform): called members only.
package com.jetbrains.rd.platform.codeWithMe

/** Messages by key; the stand-in has no bundle file, so a message is its key and arguments. */
object CodeWithMePlatformBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
