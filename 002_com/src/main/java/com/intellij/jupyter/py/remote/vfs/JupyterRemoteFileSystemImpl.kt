/*
 * Configures the remote Jupyter file system with its file strategy, local storage folders and
 * write-thread dispatching. On construction it drops registered files whenever the local root
 * changes. It also forgets each server authority that disappears from the remote server settings.
 * Local files sit under "files" and temporaries under "tmp" of that shared root.
 */
package com.intellij.jupyter.py.remote.vfs

import com.intellij.jupyter.py.remote.JupyterRemoteLocalRootManager
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterRemoteServersSettingsListener

class JupyterRemoteFileSystemImpl : JupyterRemoteFileSystem(FileContentsApiJupyterRemoteFileStrategy) {

  init {
    JupyterRemoteLocalRootManager.onLocalRootChange {
      forgetRegisteredFiles()
    }
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC, JupyterRemoteServersSettingsListener { oldSettings, newSettings ->
      oldSettings.keys.filter { it !in newSettings }.forEach { authority ->
        forgetAuthority(authority)
      }
    })
  }

  override fun getLocalFileRoot(): Path =
    JupyterRemoteLocalRootManager.getLocalRoot().resolve("files")

  override fun getTemporaryDirectory(): Path =
    JupyterRemoteLocalRootManager.getLocalRoot().resolve("tmp")

  override fun myDispatchingContext(): CoroutineContext =
    AppUIExecutor.onWriteThread().coroutineDispatchingContext()
}
