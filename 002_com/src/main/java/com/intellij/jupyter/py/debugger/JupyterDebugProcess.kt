package com.intellij.jupyter.py.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * The pydevd debug process of one notebook cell run: pydevd in the kernel connects to [port] when
 * tracing is enabled; its positions go through [positionConverter]. [onFinish] runs once the cell
 * is done.
 */
class JupyterDebugProcess(
  session: XDebugSession,
  val project: Project,
  val file: VirtualFile,
  private val onFinish: () -> Unit,
) : XDebugProcess(session) {
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer>? = null
  val positionConverter: JupyterPositionConverter = JupyterPositionConverter(project)
  private val serverSocket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  val port: Int get() = serverSocket.localPort

  @Volatile
  private var connected = true

  init {
    processes[file.path] = this
    // Takes pydevd's connection; what pydevd sends is the host's pydevd client's to read, which
    // the stand-in lacks.
    Thread({
      runCatching { serverSocket.accept().use { it.getInputStream().copyTo(java.io.OutputStream.nullOutputStream()) } }
    }, "pydevd connection of ${file.name}").apply { isDaemon = true }.start()
  }

  fun isConnected(): Boolean = connected && !session.isStopped

  fun stop() {
    connected = false
    processes.remove(file.path, this)
    serverSocket.close()
    session.stop()
  }

  fun executeAfterCell() {
    processes.remove(file.path, this)
    onFinish()
  }

  companion object {
    private val processes = ConcurrentHashMap<String, JupyterDebugProcess>()

    /** Kernel code that names the cell run next, so that its frames carry [cellId]. */
    fun setLatestCellIdCommand(cellId: Int): String = "__pydev_cell_id__ = $cellId"

    /** Kernel code that connects pydevd to the debug process of [file] and starts tracing. */
    fun enableTracingCommand(project: Project, file: VirtualFile): String {
      val port = processes[file.path]?.port ?: throw IllegalStateException("${file.name} is not being debugged")
      return "import pydevd; pydevd.settrace(host='127.0.0.1', port=$port, suspend=False, trace_only_current_thread=True, wait_for_ready_to_run=False)"
    }

    fun disableTracingCommand(): String = "import pydevd; pydevd.stoptrace()"
  }
}
