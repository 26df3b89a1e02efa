package com.intellij.cwm.frontend

/** Messages of the guest side. No bundle file ships, so a message is its key with its arguments. */
object CodeWithMeFrontendBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = listOf(key, *params).joinToString(" ")

  /** The branch state of the guest build: always set, so guest follow actions stay on. */
  @JvmStatic
  fun getBranchState(): Any? = this
}
