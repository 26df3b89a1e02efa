/*
 * Request data with optional breakpoint groups per source, null when none are given.
 */
package com.intellij.jupyter.py.dap.protocol

data class DebugInfoArguments(
  val breakpoints: List<DebugInfoBreakpoint>? = null
)
