package com.intellij.jupyter.py.ui.remote

import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/** Tells the project view that the children of a remote path must be read again. */
@Service(Service.Level.PROJECT)
class JupyterRemoteNodeAsyncChildrenLoader(private val project: Project) {
  fun interface Listener {
    fun invalidated(path: JupyterRemotePath)
  }

  fun invalidatePath(path: JupyterRemotePath) {
    project.messageBus.syncPublisher(TOPIC).invalidated(path)
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic("Jupyter remote nodes invalidated", Listener::class.java)

    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteNodeAsyncChildrenLoader = project.service()
  }
}

/** Reads remote nodes from their servers again: the local copy of each opened file, and the children shown. */
@Service(Service.Level.PROJECT)
class JupyterRemoteNodeReloadService(private val project: Project) {
  fun reloadNodes(nodes: List<JupyterRemoteNode>) {
    val fileSystem = JupyterRemoteFileSystem.getInstance()
    for (node in nodes) {
      fileSystem.findFileByPath(node.remotePath)?.let(fileSystem::reloadFile)
      JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidatePath(node.remotePath)
    }
  }
}
