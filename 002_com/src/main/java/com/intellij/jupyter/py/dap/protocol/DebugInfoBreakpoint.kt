package com.intellij.jupyter.py.dap.protocol

/**
 * Groups the integer breakpoint positions of one source; the list may be empty.
 */
data class DebugInfoBreakpoint(
  val source: String,
  val breakpoints: List<Int>
)
