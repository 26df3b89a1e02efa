// Stand-in for the host (notebooks plug-in): called members only. The same service as
// com.intellij.jupyter.core.jupyter.connections.execution.notebook, under the older package name.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook

typealias JupyterRuntimeService = com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
