// Stand-in for the host (Jupyter plug-in, server run configurations): called members only.
package org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** A run configuration that starts a Jupyter server. */
open class JupyterServerRunConfiguration(project: Project, name: String) : RunConfiguration(project, name)

/** The modules that a Jupyter server run configuration may run in. */
interface JupyterServerRunConfigurationModulesProvider {
  fun getModules(project: Project): Collection<com.intellij.openapi.module.Module>

  companion object {
    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<JupyterServerRunConfigurationModulesProvider> =
      com.intellij.openapi.extensions.ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterServerRunConfigurationModulesProvider")
  }
}
