// Stand-in for the host (IDE platform): called members only.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)
