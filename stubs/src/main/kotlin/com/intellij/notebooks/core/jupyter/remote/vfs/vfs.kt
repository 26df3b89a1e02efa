// Stand-in for the host (notebooks core plug-in, remote Jupyter file system): called members only.
// A registered remote file is a copy of the server's file under the plug-in's local root.
package com.intellij.notebooks.core.jupyter.remote.vfs

import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/** How the file system reaches the server: a remote file's bytes (null for a folder), a rename. */
interface JupyterRemoteFileStrategy {
  fun load(path: JupyterRemotePath): ByteArray?
  fun rename(path: JupyterRemotePath, newPath: JupyterRemotePath)
}

class JupyterRemoteVirtualFile internal constructor(val remotePath: JupyterRemotePath, private val fs: JupyterRemoteFileSystem) :
  VirtualFile(fs.remotePathToLocalFilePath(remotePath)) {
  override val url: String get() = "${fs.getProtocol()}://${remotePath.authority}/${remotePath.jupyterPath}".trimEnd('/')
  override val path: String get() = "${remotePath.authority}/${remotePath.jupyterPath}".trimEnd('/')
  override val fileSystem: VirtualFileSystem get() = fs
}

sealed class JupyterVFileEvent {
  /** The first file of a server's [file] (its root) was registered. */
  class AuthorityCreated(val file: JupyterRemoteVirtualFile) : JupyterVFileEvent()

  fun interface Listener {
    fun invoke(event: JupyterVFileEvent)

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic("Jupyter remote files", Listener::class.java)
    }
  }
}

abstract class JupyterRemoteFileSystem(private val strategy: JupyterRemoteFileStrategy) : VirtualFileSystem() {
  private val registered = ConcurrentHashMap<JupyterRemotePath, JupyterRemoteVirtualFile>()

  abstract fun getLocalFileRoot(): Path
  abstract fun getTemporaryDirectory(): Path
  protected abstract fun myDispatchingContext(): CoroutineContext

  override fun getProtocol(): String = PROTOCOL

  override fun findFileByPath(path: String): VirtualFile? = findFileByPath(JupyterRemotePath.get(path))

  fun findFileByPath(path: JupyterRemotePath): JupyterRemoteVirtualFile? = registered[path]

  /** The local copy's place: `<local root>/<authority>/<path>`. */
  fun remotePathToLocalFilePath(path: JupyterRemotePath): Path =
    getLocalFileRoot().resolve(path.authority.replace(':', '_')).let { if (path.isAuthority) it else it.resolve(path.jupyterPath) }

  /**
   * Copies [path] from its server to the local root and keeps it; the first file of a server
   * also registers the server's root and tells each open project.
   */
  fun registerFile(path: JupyterRemotePath): JupyterRemoteVirtualFile {
    val root = JupyterRemotePath(path.authority, "")
    val newAuthority = !registered.containsKey(root)
    val authorityFile = registered.computeIfAbsent(root) { Files.createDirectories(remotePathToLocalFilePath(it)); JupyterRemoteVirtualFile(it, this) }
    val file = registered.computeIfAbsent(path) {
      val local = remotePathToLocalFilePath(it)
      val bytes = strategy.load(it)
      if (bytes == null) Files.createDirectories(local) else Files.createDirectories(local.parent).also { _ -> Files.write(local, bytes) }
      JupyterRemoteVirtualFile(it, this)
    }
    if (newAuthority) {
      ProjectManager.getInstance().openProjects.forEach { it.messageBus.syncPublisher(JupyterVFileEvent.Listener.TOPIC).invoke(JupyterVFileEvent.AuthorityCreated(authorityFile)) }
    }
    return file
  }

  override fun isReadOnly(): Boolean = false

  /** Renames the file on its server and moves its copy; the file is registered under its new path. */
  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
    val file = vFile as JupyterRemoteVirtualFile
    val newPath = file.remotePath.parent!!.resolve(newName)
    strategy.rename(file.remotePath, newPath)
    registered.remove(file.remotePath)
    Files.move(file.toNioPath(), remotePathToLocalFilePath(newPath))
    registered[newPath] = JupyterRemoteVirtualFile(newPath, this)
  }

  /** Copies a registered file from its server again. */
  fun reloadFile(file: JupyterRemoteVirtualFile) {
    strategy.load(file.remotePath)?.let { file.setBinaryContent(it) }
  }

  protected fun forgetRegisteredFiles() = registered.clear()

  protected fun forgetAuthority(authority: String) = registered.keys.removeIf { it.authority == authority }

  companion object {
    const val PROTOCOL: String = "jupyter-remote"

    @JvmStatic
    fun getInstance(): JupyterRemoteFileSystem = VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as JupyterRemoteFileSystem
  }
}
