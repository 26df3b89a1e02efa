/*
 * The reply to a debugInfo request: start flag, hash settings, temp-file naming, breakpoints and
 * stopped threads.
 */
package com.intellij.jupyter.py.dap.protocol

data class DebugInfoResult(
  val isStarted: Boolean,
  val hashMethod: String,
  val hashSeed: String,
  val tmpFilePrefix: String,
  val tmpFileSuffix: String,
  val breakpoints: List<DebugInfoBreakpoint>,
  val stoppedThreads: List<Int>,
)
