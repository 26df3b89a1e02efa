/*
 * Keeps each module's Jupyter connection settings in step with Jupyter server run configurations
 * when one is removed or its unique ID changes. Both listener callbacks walk every module in the
 * project and look at that module's connection parameters. Only parameters of the
 * run-configuration-managed kind that point at the affected configuration's ID are rewritten:
 * cleared on removal, re-pointed on an ID change. Settings of other kinds and modules pointing at
 * other configurations stay as they are.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration.JupyterServerRunConfiguration

class JupyterManagedServerRunManagerListener(private val project: Project) : RunManagerListener {
    override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
        // Removing any other kind of run configuration cannot affect module connection settings,
        // so it returns early.
        if (settings.configuration !is JupyterServerRunConfiguration) return

        val modules = ProjectUtil.getModules(project)
        val jupyterSettings = JupyterConnectionParametersSettings.getInstance(project)

        for (module in modules) {
            val params = jupyterSettings.getConnectionParametersForModule(module)
            // Modules connected to a configured server or a classic managed server hold no run
            // configuration ID, so there is nothing to update.
            if (params is ConfiguredServerJupyterModuleConnectionSettings) continue
            if (params is ClassicManagedServerJupyterModuleConnectionSettings) continue
            val newParams = if (params is RunConfigurationManagedServerJupyterModuleConnectionSettings) {
                // Only a match on the removed configuration's ID yields a copy with settingsId set
                // to null. For example, settingsId "x" against removed ID "x" is cleared, while
                // "y" gives null and leaves the module untouched.
                params.takeIf { it.settingsId == settings.uniqueID }?.copy(settingsId = null)
            }
            else null
            if (newParams != null) {
                jupyterSettings.setConnectionParametersForModule(module, newParams)
            }
        }
    }

    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
        // A null existingId gives no old ID to look for, and an equal ID means no reference needs
        // re-pointing.
        if (existingId == null) return
        if (settings.uniqueID == existingId) return
        if (settings.configuration !is JupyterServerRunConfiguration) return


        val modules = ProjectUtil.getModules(project)
        val jupyterSettings = JupyterConnectionParametersSettings.getInstance(project)

        for (module in modules) {
            val params = jupyterSettings.getConnectionParametersForModule(module)
            if (params is ConfiguredServerJupyterModuleConnectionSettings) continue
            if (params is ClassicManagedServerJupyterModuleConnectionSettings) continue
            val newParams = if (params is RunConfigurationManagedServerJupyterModuleConnectionSettings) {
                // Re-points matching modules from the old ID to the current one. For example,
                // settingsId "a" with existingId "a" and uniqueID "b" becomes "b".
                params.takeIf { it.settingsId == existingId }?.copy(settingsId = settings.uniqueID)
            }
            else null
            if (newParams != null) {
                jupyterSettings.setConnectionParametersForModule(module, newParams)
            }
        }
    }

    /**
     * Runs the same module loop as the callbacks. The lambda gets each run-configuration-managed
     * parameter set and returns its replacement, or null to leave that module unchanged.
     */
    private fun modifyModuleSettingsInLoop(
      settings: RunnerAndConfigurationSettings,
      makeNewParams: (RunConfigurationManagedServerJupyterModuleConnectionSettings) -> RunConfigurationManagedServerJupyterModuleConnectionSettings?,
    ) {
        if (settings.configuration !is JupyterServerRunConfiguration) return

        val modules = ProjectUtil.getModules(project)
        val jupyterSettings = JupyterConnectionParametersSettings.getInstance(project)

        for (module in modules) {
            val params = jupyterSettings.getConnectionParametersForModule(module)
            if (params is ConfiguredServerJupyterModuleConnectionSettings) continue
            if (params is ClassicManagedServerJupyterModuleConnectionSettings) continue
            val newParams = if (params is RunConfigurationManagedServerJupyterModuleConnectionSettings) {
                makeNewParams(params)
            }
            else null
            if (newParams != null) {
                jupyterSettings.setConnectionParametersForModule(module, newParams)
            }
        }
    }
}
