// Stand-in for the host (Jupyter plug-in, managed servers): called members only. Kept in this tree
// because it refers to the project's own connection classes.
package org.jetbrains.plugins.notebooks.jupyter.server

import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerState

/** Gives the current run of a managed server; the plug-in registers it as "jupyterServerService". */
interface JupyterManagedServerExecutionServiceProvider {
  fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution?

  companion object {
    private val EP = ExtensionPointName<JupyterManagedServerExecutionServiceProvider>("org.jetbrains.plugins.notebooks.jupyterServerService")

    @JvmStatic
    fun getInstance(): JupyterManagedServerExecutionServiceProvider = EP.extensionList.first()
  }
}

/** How managed servers are started; the setting `jupyter.managed.server.kind`, by default EXTENDED. */
enum class ManagedServerKind {
  LEGACY, EXTENDED, RUN_CONF;

  companion object {
    @JvmStatic
    fun get(): ManagedServerKind = System.getProperty("jupyter.managed.server.kind")?.let { valueOf(it) } ?: EXTENDED
  }
}

fun isFinished(state: JupyterServerState): Boolean = state is JupyterServerFinished

/** The server's name as shown to the person: its address. */
fun TargetEnvironment.jupyterServerPresentableName(location: JupyterConnectionParameters.Location): String = location.uri.toString()
