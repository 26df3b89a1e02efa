/*
 * Jupyter server commands: Start with an optional port, or List.
 */
package com.intellij.jupyter.py.connections.management

sealed interface JupyterCommand {
  data class Start(val port: Int? = null) : JupyterCommand

  object List : JupyterCommand
}
