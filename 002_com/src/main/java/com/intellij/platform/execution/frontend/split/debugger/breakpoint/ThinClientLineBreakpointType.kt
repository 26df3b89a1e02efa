package com.intellij.platform.execution.frontend.split.debugger.breakpoint

/** Holds the flag that the thin-client test console reads and sets. */
internal class ThinClientLineBreakpointType {
  companion object {
    @Volatile
    private var flag: Boolean = false

    @JvmStatic
    fun isFlag(): Boolean = flag

    @JvmStatic
    fun setFlag(value: Boolean) {
      flag = value
    }
  }
}
