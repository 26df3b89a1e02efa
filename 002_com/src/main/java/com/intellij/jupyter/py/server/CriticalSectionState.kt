package com.intellij.jupyter.py.server

import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration

/**
 * Read and written only inside criticalSection.
 */
internal class CriticalSectionState {
  var currentExecutions = mutableMapOf<JupyterManagedServerConfiguration, JupyterServerExecutionImpl>()
  var isDisposed = false
}
