package com.intellij.cwm.plugin

/** Messages of the host side. No bundle file ships, so a message is its key with its arguments. */
object CodeWithMeBackendBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = listOf(key, *params).joinToString(" ")
}
