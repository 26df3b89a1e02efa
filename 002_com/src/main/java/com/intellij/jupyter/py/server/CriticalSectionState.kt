/*
 * Lock-guarded state: one server execution per managed configuration, plus a disposed flag.
 */
package com.intellij.jupyter.py.server

import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration

internal class CriticalSectionState {
  var currentExecutions = mutableMapOf<JupyterManagedServerConfiguration, JupyterServerExecutionImpl>()
  var isDisposed = false
}
