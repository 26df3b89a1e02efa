package com.intellij.jupyter.py.ui.remote

import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.management.JupyterServerDiscoverer
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.jetbrains.python.sdk.getBasePath
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.jupyter.connections.management.DiscoveredServer

/**
 * The form of the Add Jupyter Server dialog: start a server in a folder (by default the module's),
 * use a running server found on this machine, or connect by URL.
 */
class JupyterAddServerPanel(project: Project, module: Module?) {
  enum class ConnectionType { MANAGED_LOCAL, DISCOVERED_LOCAL, URL }

  val managedServerPathField: JTextField = JTextField(getBasePath(module) ?: project.basePath.orEmpty())
  val discoveredComboBox: ComboBox<DiscoveredServer?> = ComboBox()
  val jupyterUrlTextField: JTextField = JTextField()

  private val choices = linkedMapOf(
    ConnectionType.MANAGED_LOCAL to JRadioButton(JupyterRemoteBundle.message("Jupyter.remote.add.managed"), true),
    ConnectionType.DISCOVERED_LOCAL to JRadioButton(JupyterRemoteBundle.message("Jupyter.remote.add.discovered")),
    ConnectionType.URL to JRadioButton(JupyterRemoteBundle.message("Jupyter.remote.add.url")),
  )

  /** The kind of connection the person chose. */
  val connectionType: ConnectionType
    get() = choices.entries.first { it.value.isSelected }.key

  val panel: JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    val group = ButtonGroup()
    val fields = mapOf(ConnectionType.MANAGED_LOCAL to managedServerPathField, ConnectionType.DISCOVERED_LOCAL to discoveredComboBox,
                       ConnectionType.URL to jupyterUrlTextField)
    for ((type, button) in choices) {
      group.add(button)
      add(button)
      add(fields.getValue(type))
    }
  }

  init {
    // The running servers are listed once discovery has found them.
    NotebookDisposable.forProject(project).launch {
      JupyterServerDiscoverer.getInstance(project).discover().forEach { discoveredComboBox.addItem(it) }
    }
  }
}
