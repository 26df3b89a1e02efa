/*
 * Extension properties that resolve the caching file contents API for a Jupyter server. The
 * settings variant builds direct connection parameters and asks the server registry for that
 * server's client. The path variant scans open projects for connection settings matching its
 * authority and delegates to the settings variant, returning null when none match.
 */
package com.intellij.jupyter.py.remote.vfs

import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.ProjectManager
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.filecontentsapi.CachingFileContentsApi
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings

val ConfiguredServerJupyterModuleConnectionSettings.fileContentsApi: CachingFileContentsApi
  get() {
    val connectionParameters = JupyterConnectionParameters(
      location = JupyterConnectionParameters.Location.Direct(this.uri),
      authHandler = this.authHandler
    )
    val server = JupyterServers.getInstance().getServer(connectionParameters)

    return server.client.fileContentsApi
  }

val JupyterRemotePath.fileContentsApi: CachingFileContentsApi?
  get() {
    val service = ProjectManager.getInstance()
    for (project in service.openProjects) {
      val settings = JupyterConnectionParametersSettings.getInstance(project)
      // Projects without settings for this authority are skipped, and the first project that has
      // them decides the result.
      val connectionSettings = settings.getConnectionSettingsForAuthority(this.authority) ?: continue
      return connectionSettings.fileContentsApi
    }
    return null
  }
