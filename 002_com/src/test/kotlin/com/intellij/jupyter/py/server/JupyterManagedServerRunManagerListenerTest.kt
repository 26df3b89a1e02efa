/*
 * Tests that the listener on RunManagerListener.TOPIC keeps a module's binding to a managed
 * Jupyter server in step with the run configuration it names. The module starts bound to the
 * unique id of a Jupyter server configuration. The test then publishes changes and removals on the
 * project's message bus and reads the module's connection parameters after each one. The project
 * is closed in finally even when an assertion fails.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.ModuleManager
import java.nio.file.Files
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration.JupyterServerRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.host.Host

class JupyterManagedServerRunManagerListenerTest {
  @Test
  fun `module binding follows the server run configuration through renames and removal`() {
    val project = Host.openProject(Files.createTempDirectory("jupyter-run-conf").toString())
    try {
      // A fresh project has exactly one module; single fails the test otherwise.
      val module = ModuleManager.getInstance(project).modules.single()
      val settings = JupyterConnectionParametersSettings.getInstance(project)
      // Two configurations with different names, so old and renamed have different unique ids to
      // tell apart.
      val old = RunnerAndConfigurationSettings(JupyterServerRunConfiguration(project, "Server"))
      val renamed = RunnerAndConfigurationSettings(JupyterServerRunConfiguration(project, "Server 2"))
      settings.setConnectionParametersForModule(module, RunConfigurationManagedServerJupyterModuleConnectionSettings(old.uniqueID))
      val bus = project.messageBus.syncPublisher(RunManagerListener.TOPIC)

      // A change whose new configuration isn't a Jupyter server configuration, and the removal of
      // an unrelated one, both leave the binding on old's id.
      bus.runConfigurationChanged(RunnerAndConfigurationSettings(RunConfiguration(project, "Server 2")), old.uniqueID)
      bus.runConfigurationRemoved(RunnerAndConfigurationSettings(JupyterServerRunConfiguration(project, "Other")))
      assertEquals(RunConfigurationManagedServerJupyterModuleConnectionSettings(old.uniqueID), settings.getConnectionParametersForModule(module))

      // A Jupyter server configuration that replaces old's id moves the binding to its own id.
      bus.runConfigurationChanged(renamed, old.uniqueID)
      assertEquals(RunConfigurationManagedServerJupyterModuleConnectionSettings(renamed.uniqueID), settings.getConnectionParametersForModule(module))

      // Removing the bound configuration keeps the managed setting but clears its id to null.
      bus.runConfigurationRemoved(renamed)
      assertEquals(RunConfigurationManagedServerJupyterModuleConnectionSettings(null), settings.getConnectionParametersForModule(module))
    }
    finally {
      Host.closeProject(project)
    }
  }
}
