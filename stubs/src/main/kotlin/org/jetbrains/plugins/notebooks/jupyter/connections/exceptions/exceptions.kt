// Stand-in for the host (Jupyter plug-in, connections): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.exceptions

/** A cell or command could not be run on the notebook's kernel. */
open class JupyterExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)
