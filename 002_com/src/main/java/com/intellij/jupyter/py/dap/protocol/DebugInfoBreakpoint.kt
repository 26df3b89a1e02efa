package com.intellij.jupyter.py.dap.protocol

import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Groups the breakpoints of one source as they were set (each with its line); the list may be empty.
 */
data class DebugInfoBreakpoint(
  val source: String,
  val breakpoints: List<SourceBreakpoint>
)
