// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.process

/** Handles a running process. */
abstract class ProcessHandler

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)
