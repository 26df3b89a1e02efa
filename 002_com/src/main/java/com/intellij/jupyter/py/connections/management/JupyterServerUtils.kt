/*
 * Registers Jupyter server connections with the project's modules. A configured connection is
 * compared with discovered servers. If a local server at the same resolved host, port and scheme
 * exists, its directory becomes a module: an existing module with that base path is reused,
 * otherwise the directory is attached to the project. The settings are then stored for that module
 * with autoConfigure set. Without such a match, the settings are saved as a remote server. Managed
 * servers take the same find-or-attach path and then start the server unless one is already
 * running for that configuration.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.configurationStore.saveSettings
import com.intellij.ide.impl.ProjectViewSelectInTarget
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.attachToProjectAsync
import com.intellij.projectImport.ProjectOpenedCallback
import com.jetbrains.python.sdk.getBaseDir
import com.jetbrains.python.sdk.getBasePath
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.ui.notifyJupyterServerRunning

object JupyterServerUtils {
  suspend fun addJupyterConnection(project: Project, connectionSettings: ConfiguredServerJupyterModuleConnectionSettings) {
    withContext(Dispatchers.Default) {
      val servers = JupyterServerDiscoverer.getInstance(project).discover()
      // Only local servers count here, because only they carry a directory that can be attached as
      // a module.
      val supportedPaths = servers.filter {
        it.serverPath is JupyterConnectionParameters.ServerPath.Local
        && pointToTheSameServer(it.targetUri, connectionSettings.uri)
      }
      // Picks in priority order: a server whose token equals the connection's token, then a server
      // with no token, then any match. With local servers A (token "x") and B (no token) and a
      // connection token "y", B is chosen. If the auth handler is not a
      // JupyterNotebookAuthHandler, its token is taken as null, so the first pass already prefers
      // token-less servers.
      val server = supportedPaths.firstOrNull {
        it.authHandler.token == (connectionSettings.authHandler as? JupyterNotebookAuthHandler)?.token
      } ?: supportedPaths.firstOrNull {
        it.authHandler.token == null
      } ?: supportedPaths.firstOrNull()

      // Null when no local server matched, which routes the connection to the remote path.
      val localPath = (server?.serverPath as? JupyterConnectionParameters.ServerPath.Local)?.path
      if (localPath != null) {
        addLocalJupyterConnection(project, localPath, connectionSettings.copy(autoConfigure = true))
      }
      else {
        addRemoteJupyterConnection(project, connectionSettings)
      }
    }
  }

  internal fun startManagedJupyterServer(
    project: Project,
    serverPathStr: String,
    connectionSettings: ManagedServerJupyterModuleConnectionSettings
  ) {
    // A path unknown to the virtual file system ends the call silently; the directory check below
    // runs only with JVM assertions enabled.
    val file = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(serverPathStr)) ?: return
    assert(file.isDirectory) { "Local Jupyter path is not a directory: $file" }
    (project as ComponentManagerEx).getCoroutineScope().launch {
      // The EDT block returns the found module, so the attach step can run after it, outside the
      // EDT context.
      val existingModule: Module? = withContext(Dispatchers.EDT) {
        // A module matches only when its base path string equals the directory path exactly.
        val existingModule = ModuleManager.getInstance(project).modules.firstOrNull { getBasePath(it) == file.path }
        if (existingModule != null) {
          JupyterConnectionParametersSettings.getInstance(existingModule.project).setConnectionParametersForModule(existingModule, connectionSettings)
          startServer(existingModule, serverPathStr, connectionSettings)
          ProjectViewSelectInTarget.select(project, getBaseDir(existingModule), "ProjectPane", null, getBaseDir(existingModule), false)
        }
        existingModule
      }

      if (existingModule == null) {
        val path = Path.of(FileUtil.toSystemDependentName(file.path))
        // The directory is not yet a module, so it is attached first. The callback stores the
        // settings and starts the server once the module exists.
        attachToProjectAsync(
          projectToClose = project,
          projectDir = path,
          callback = ProjectOpenedCallback { _, module ->
            val jupyterConnectionParametersSettings = JupyterConnectionParametersSettings.getInstance(module.project)
            jupyterConnectionParametersSettings.setConnectionParametersForModule(module, connectionSettings)
            startServer(module, serverPathStr, connectionSettings)
          },
        )
      }
    }
  }

  private fun startServer(module: Module, serverPath: String, connectionSettings: ManagedServerJupyterModuleConnectionSettings) {
    val jupyterConfigurator = JupyterManagedServerConfiguration(module, serverPath, serverPath)
    val jupyterServerService = JupyterServerService.getInstance()
    // If an execution already exists for an equal configuration, the user is only notified, so a
    // second server is not started.
    val currentExecution = jupyterServerService.getCurrentExecution(jupyterConfigurator)
    if (currentExecution != null) {
      notifyJupyterServerRunning(module.project, jupyterConfigurator)
    }
    else {
      jupyterServerService.startManagedServer(jupyterConfigurator, connectionSettings)
    }
  }

  internal suspend fun addLocalJupyterConnection(project: Project, localPath: Path, connectionSettings: ConfiguredServerJupyterModuleConnectionSettings) {
    val file = VirtualFileManager.getInstance().findFileByNioPath(localPath) ?: return
    assert(file.isDirectory) { "Local Jupyter path is not a directory: $file" }
    withContext(Dispatchers.EDT) {
      // The same exact base-path match as in startManagedJupyterServer decides between reusing a
      // module and attaching a new one.
      val module = ModuleManager.getInstance(project).modules.firstOrNull { getBasePath(it) == file.path }
      if (module != null) {
        setConnectionSettings(module, connectionSettings)
        ProjectViewSelectInTarget.select(project, getBaseDir(module), "ProjectPane", null, getBaseDir(module), false)
        // Leaves only the EDT block, so an existing module never reaches the attach call below.
        return@withContext
      }
      val path = Paths.get(FileUtil.toSystemDependentName(file.path))
      PlatformProjectOpenProcessor.attachToProject(project, path) { _, module ->
        setConnectionSettings(module, connectionSettings)
      }
    }
  }

  private fun setConnectionSettings(
    existingModule: Module,
    connectionSettings: ConfiguredServerJupyterModuleConnectionSettings,
  ) {
    val project = existingModule.project
    val jupyterConnectionParametersSettings = JupyterConnectionParametersSettings.getInstance(project)
    // autoConfigure is forced to true whatever the caller passed.
    jupyterConnectionParametersSettings.setConnectionParametersForModule(existingModule, connectionSettings.copy(autoConfigure = true))
  }

  private suspend fun addRemoteJupyterConnection(project: Project, connectionSettings: ConfiguredServerJupyterModuleConnectionSettings) {
    val jupyterConnectionParametersSettings = JupyterConnectionParametersSettings.getInstance(project)
    jupyterConnectionParametersSettings.addRemoteServer(connectionSettings)
    // Forces a save so the new remote server entry is written out at once rather than at the next
    // routine save.
    saveSettings(ApplicationManager.getApplication(), forceSavingAllSettings = true)
  }

  // Hosts are compared by their resolved addresses, together with port and scheme
  private fun pointToTheSameServer(discoveredServer: URI, connectionServer: URI): Boolean {
    return try {
      InetAddress.getByName(discoveredServer.host).hostAddress == InetAddress.getByName(connectionServer.host).hostAddress &&
      discoveredServer.port == connectionServer.port &&
      discoveredServer.scheme == connectionServer.scheme
    }
    catch (e: UnknownHostException) {
      // A host that cannot be resolved counts as a different server.
      false
    }
  }
}
