// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.process

/** Handles a running process. */
abstract class ProcessHandler {
  @Volatile
  var isStartNotified: Boolean = false
    private set

  /** Tells the listeners that the process has started. */
  open fun startNotify() {
    isStartNotified = true
  }
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)
