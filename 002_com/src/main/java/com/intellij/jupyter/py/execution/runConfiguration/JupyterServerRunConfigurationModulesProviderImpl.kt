/*
 * Supplies the modules a Jupyter server run configuration can offer: every project module except
 * those the remote ephemeral module manager reports as registered.
 */
package com.intellij.jupyter.py.execution.runConfiguration

import com.intellij.jupyter.py.remote.modules.JupyterRemoteEphemeralModuleManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration.JupyterServerRunConfigurationModulesProvider

class JupyterServerRunConfigurationModulesProviderImpl : JupyterServerRunConfigurationModulesProvider {
  /**
   * The method reference is bound once to the manager instance, so every module is checked against
   * that same manager.
   */
  override fun getModules(project: Project): Collection<Module> =
    ModuleManager.getInstance(project).modules.filterNot(JupyterRemoteEphemeralModuleManager.getInstance(project)::isModuleRegistered)
}
