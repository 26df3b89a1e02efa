package com.intellij.cwm.plugin.users

object CreatePermissionsActionGuards {
  /** The guards of the host build: always set. */
  @JvmStatic
  fun guards(): Any? = this
}
