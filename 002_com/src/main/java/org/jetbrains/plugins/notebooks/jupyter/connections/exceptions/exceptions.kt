// Stand-in for the host (Jupyter plug-in, connection errors): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.exceptions

import com.intellij.execution.process.ProcessHandler

/** A failure that the person can mend: [resolve] offers the way. */
abstract class JupyterResolvableException : RuntimeException() {
  abstract fun resolve()
  open val shouldNotLogAsFailed: Boolean get() = false
}

/** The managed server ended (with its process, when it had started one). */
class JupyterManagedServerExited(val process: ProcessHandler? = null, exception: Exception? = null) :
  RuntimeException("The managed Jupyter server exited" + (process?.exitCode?.let { " with code $it" } ?: ""), exception)
