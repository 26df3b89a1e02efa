// Stand-in for the host (Jupyter core plug-in, cell execution): called members only.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs a notebook's cells on the kernel of its [session]: an execute_request per cell on the
 * shell channel, each done when its execute_reply arrives.
 */
class JupyterExecutionManager private constructor(val file: BackedNotebookVirtualFile) {
  @Volatile
  var session: JupyterNotebookSession? = null
    set(value) {
      field = value
      value?.registerCallback(object : JupyterExecutionCallback {
        override fun onMessage(message: JupyterMessage) {
          if (message.header.msgType == "execute_reply") pending.remove(message.parentHeader?.msgId)?.complete(message)
        }
      })
    }
  private val pending = ConcurrentHashMap<String, CompletableDeferred<JupyterMessage>>()

  suspend fun runCells(cells: List<NotebookIntervalPointer>): List<Deferred<JupyterMessage>> = cells.map { cell ->
    val session = session ?: throw JupyterKernelTerminatedException("No kernel for ${file.file.name}")
    val code = cell.get()?.getContentText(file.file) ?: error("The cell is gone")
    val id = UUID.randomUUID().toString()
    val done = CompletableDeferred<JupyterMessage>().also { pending[id] = it }
    // The content holds only code and silent, while the Jupyter protocol's execute_request also
    // defines store_history, user_expressions, allow_stdin and stop_on_error.
    session.sendMessage(JupyterMessage("shell", JupyterMessageHeader(id, "execute_request", session.sessionId),
                                       jackson.createObjectNode().put("code", code).put("silent", false)))
    done
  }

  /** Asks the kernel to interrupt what it runs; the pending cells end with it. */
  suspend fun interruptExecution() {
    val session = session ?: return
    session.sendMessage(JupyterMessage("control", JupyterMessageHeader(UUID.randomUUID().toString(), "interrupt_request", session.sessionId),
                                       jackson.createObjectNode()))
  }

  companion object {
    private val KEY = Key.create<ConcurrentHashMap<BackedNotebookVirtualFile, JupyterExecutionManager>>("JupyterExecutionManager")

    @JvmStatic
    fun getInstance(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionManager = synchronized(project) {
      project.getUserData(KEY) ?: ConcurrentHashMap<BackedNotebookVirtualFile, JupyterExecutionManager>().also { project.putUserData(KEY, it) }
    }.computeIfAbsent(file) { JupyterExecutionManager(it) }
  }
}
