// Stand-in for the host (Jupyter plug-in, cell execution): called members only. A notebook file's
// kernel is the session registered with [JupyterMessageResultWaiter.registerKernel]. Kept in 002_com:
// an execution task names the project's BackedNotebookVirtualFile.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.exceptions.JupyterExecutionException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.OutputConsumer
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeProcessListener
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import standin.host.HostLog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Told when cells start running on a notebook, and when they have finished. */
interface JupyterCellExecutionListener {
  fun executionStarted(task: JupyterExecutionTask) {}
  fun executionFinished(file: VirtualFile) {}

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterCellExecutionListener> = Topic(JupyterCellExecutionListener::class.java)
  }
}

/**
 * A piece of code to run on a notebook's kernel: the notebook it runs in, and the notebook file
 * whose kernel session runs it.
 */
class JupyterExecutionTask(val notebookVirtualFile: VirtualFile, val virtualFileForSession: BackedNotebookVirtualFile) {
  enum class Purpose { EXECUTION, DEBUG }

  data class Options(
    val purpose: Purpose = Purpose.EXECUTION,
    val cellPointer: NotebookIntervalPointer? = null,
    val showEvaluationResult: Boolean = true,
    val writeToHistory: Boolean = true,
    val recordExecution: Boolean = true,
    val interruptOnStop: Boolean = false,
  ) {
    companion object {
      /** Runs code that the person does not see: no result, no history. */
      @JvmStatic
      fun silentExecution(): Options = Options(showEvaluationResult = false, writeToHistory = false, recordExecution = false)
    }
  }
}

/**
 * Runs [code] on the kernel of [file] (an execute_request) and waits for its execute_reply; the
 * text the code prints goes to [output].
 */
class JupyterMessageResultWaiter(
  private val project: Project,
  private val file: VirtualFile,
  private val code: String,
  private val output: OutputConsumer?,
  @Suppress("unused") private val onResult: ((JupyterMessage) -> Unit)?,
) {
  suspend fun executeAndWait(options: JupyterExecutionTask.Options): JupyterMessage {
    HostLog.event("execute (${options.purpose}): $code")
    val session = kernels[file.path] ?: throw JupyterExecutionException("No kernel for ${file.name}")
    // A recorded execution (a cell the person runs, not a debugger's step) is told to the cell
    // execution listeners, and the kernel's variables count as changed once it ends.
    val notebook = BackedNotebookVirtualFile.find(file)?.takeIf { options.recordExecution && options.purpose == JupyterExecutionTask.Purpose.EXECUTION }
    notebook?.let { project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(JupyterExecutionTask(file, it)) }
    val id = UUID.randomUUID().toString()
    val done = CompletableDeferred<JupyterMessage>()
    // The reply (shell channel) may come before the last output (iopub channel): the request ends
    // when the kernel is idle again (a kernel that reports no state, after a short while).
    val idle = CompletableDeferred<Unit>()
    val statusSeen = java.util.concurrent.atomic.AtomicBoolean()
    val callback = object : JupyterExecutionCallback {
      override fun onMessage(message: JupyterMessage) {
        if (message.parentHeader?.msgId != id) return
        when (message.header.msgType) {
          "execute_reply" -> done.complete(message)
          "stream" -> output?.consume(message.messageContent.path("text").asText())
          "status" -> {
            statusSeen.set(true)
            if (message.messageContent.path("execution_state").asText() == "idle") idle.complete(Unit)
          }
        }
      }
    }
    session.registerCallback(callback)
    try {
      session.sendMessage(JupyterMessage("shell", JupyterMessageHeader(id, "execute_request", session.sessionId),
                                         jackson.createObjectNode().put("code", code).put("silent", false)
                                           .put("store_history", options.writeToHistory)))
      // Never `silent`: a silent request publishes no output, and the output goes to [output].
      return withTimeout(60_000) { done.await() }.also {
        withTimeoutOrNull(if (statusSeen.get()) 60_000L else 500L) { idle.await() }
        notebook?.let { project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC).notebookSessionEnvironmentUpdated(file, null) }
      }
    }
    finally {
      Disposer.dispose(callback)
      notebook?.let { project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(file) }
    }
  }

  companion object {
    private val kernels = ConcurrentHashMap<String, JupyterNotebookSession>()

    /** Makes [session] the kernel of the notebook [file] (what the host's server connection does). */
    @JvmStatic
    fun registerKernel(file: VirtualFile, session: JupyterNotebookSession) { kernels[file.path] = session }

    /**
     * Asks the kernel of the notebook [file] to complete [code] at [cursorPos] (a complete_request);
     * its complete_reply, or null when the notebook has no kernel or the kernel does not answer in 10 s.
     */
    @JvmStatic
    suspend fun complete(file: VirtualFile, code: String, cursorPos: Int): org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage? {
      val session = kernels[file.path] ?: return null
      val id = UUID.randomUUID().toString()
      val reply = CompletableDeferred<JupyterMessage>()
      val callback = object : JupyterExecutionCallback {
        override fun onMessage(message: JupyterMessage) {
          if (message.parentHeader?.msgId == id && message.header.msgType == "complete_reply") reply.complete(message)
        }
      }
      session.registerCallback(callback)
      try {
        session.sendMessage(JupyterMessage("shell", JupyterMessageHeader(id, "complete_request", session.sessionId),
                                           jackson.createObjectNode().put("code", code).put("cursor_pos", cursorPos)))
        val content = withTimeoutOrNull(10_000) { reply.await() }?.messageContent ?: return null
        return org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage("complete_reply", content)
      }
      finally {
        Disposer.dispose(callback)
      }
    }
  }
}

/** Whether the notebook [file] runs on a Jupyter server of another machine (a server reached by URL that is not this one). */
fun isRemoteJupyterServerSettings(project: Project, file: VirtualFile): Boolean {
  val notebook = BackedNotebookVirtualFile.find(file) ?: return false
  val settings = JupyterRuntimeService.getInstance(project).getRuntime(notebook) as? JupyterNotebookSessionSettings ?: return false
  val host = runCatching { URI(settings.serverUrl).host }.getOrNull() ?: return false
  return runCatching { !java.net.InetAddress.getByName(host).let { it.isLoopbackAddress || it.isAnyLocalAddress } }.getOrDefault(true)
}
