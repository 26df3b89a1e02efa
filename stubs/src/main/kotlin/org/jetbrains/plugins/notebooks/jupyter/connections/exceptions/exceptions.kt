// Stand-in for the host (Jupyter plug-in, connections): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.exceptions

/** A cell or command could not be run on the notebook's kernel. */
class JupyterExecutionException(message: String) : Exception(message)
