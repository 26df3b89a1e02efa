/*
 * Turns a module's Jupyter connection settings into connection parameters. Configured-server
 * settings always yield parameters built from their url and auth handler. For managed-server
 * settings, the lookup functions resolve the module's managed configuration and ask the server
 * service for its current execution. Only a started server gives parameters, and every other state
 * gives null. getOrCreateConnectionParameters instead starts the managed server and blocks until
 * its connection is ready.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ExecutionException
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.getModuleToRunJupyterServerOrThrow
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterManagedServerConfigurationProvider
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerService
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerStarted
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerStarting
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerState
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterServerStopped

fun JupyterModuleConnectionSettings.getConnectionParameters(project: Project, virtualFile: VirtualFile?): JupyterConnectionParameters? {
  return when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> {
      // Without a file, or when the file belongs to no module, there is no managed server to look
      // up, so the result is null.
      if (virtualFile != null) {
        val module = ModuleUtilCore.findModuleForFile(virtualFile, project)
        if (module != null)
          getManagedServerEffectiveConnectionParameters(module, virtualFile)
        else
          null
      }
      else
        null
    }
    is ConfiguredServerJupyterModuleConnectionSettings -> {
      JupyterConnectionParameters(location = url, authHandler = authHandler)
    }
  }
}
fun JupyterModuleConnectionSettings.getConnectionParameters(module: Module) : JupyterConnectionParameters? {
  return when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> {
      // No file is available here, so the managed configuration is resolved with a null file.
      getManagedServerEffectiveConnectionParameters(module)
    }
    is ConfiguredServerJupyterModuleConnectionSettings -> {
      JupyterConnectionParameters(location = url, authHandler = authHandler)
    }
  }
}

fun JupyterModuleConnectionSettings.getOrCreateConnectionParameters(project: Project, file: NotebookVirtualFile): JupyterConnectionParameters {
  return when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> {
      val module = getModuleToRunJupyterServerOrThrow(project, file)
      val managedServerConfiguration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, file)
      val managedServer = JupyterServerService.getInstance(project).startManagedServer(managedServerConfiguration)
      try {
        // Blocks the calling thread until the server's connection future completes.
        managedServer.connectionFuture.get()
      }
      catch (e: ExecutionException) {
         // Rethrows the underlying cause of a failed start so callers see the original error; the
         // wrapper is thrown only when it has no cause.
         throw e.cause ?: e
      }
    }
    is ConfiguredServerJupyterModuleConnectionSettings -> {
      JupyterConnectionParameters(location = url, authHandler = authHandler)
    }
  }
}

private fun getManagedServerEffectiveConnectionParameters(module: Module, virtualFile: VirtualFile? = null): JupyterConnectionParameters? {
  val managedServerConfiguration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
  val currentExecution = JupyterServerService.getInstance(module.project).getCurrentExecution(managedServerConfiguration)
  // A missing execution, or a server that is stopped, still starting or finished, all map to null.
  return currentExecution?.state?.accept(object : JupyterServerState.Visitor<JupyterConnectionParameters?> {
    override fun visit(state: JupyterServerStopped): JupyterConnectionParameters? = null
    override fun visit(state: JupyterServerStarting): JupyterConnectionParameters? = null
    override fun visit(state: JupyterServerStarted): JupyterConnectionParameters = state.connectionParameters
    override fun visit(state: JupyterServerFinished): JupyterConnectionParameters? = null
  })
}
