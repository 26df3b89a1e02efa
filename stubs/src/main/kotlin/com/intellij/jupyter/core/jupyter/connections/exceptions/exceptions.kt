// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.connections.exceptions

/** The kernel went away while a message was being sent. */
class JupyterKernelTerminatedException(message: String) : RuntimeException(message)
