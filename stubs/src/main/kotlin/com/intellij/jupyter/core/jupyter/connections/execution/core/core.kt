// Stand-in for the host (Jupyter core plug-in, kernel connection): called members only.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** Receives the kernel's messages of a session; disposing it unregisters it. */
interface JupyterExecutionCallback : Disposable {
  fun onDebugReply(message: JupyterMessage) {}
  fun onDebugEvent(message: JupyterMessage) {}
  fun onMessage(message: JupyterMessage) {}
  override fun dispose() {}
}

/**
 * A notebook's session with its kernel. [sendMessage] hands a message to the connection that
 * [connect] installed (the kernel's wire); [receive] is called with each message the kernel sends
 * back and dispatches it to the registered callbacks.
 */
class JupyterNotebookSession(val sessionId: String) {
  private val callbacks = CopyOnWriteArrayList<JupyterExecutionCallback>()
  @Volatile
  private var connection: (suspend (JupyterMessage) -> Unit)? = null

  fun connect(connection: suspend (JupyterMessage) -> Unit) {
    this.connection = connection
  }

  fun registerCallback(callback: JupyterExecutionCallback) {
    callbacks += callback
    Disposer.register(callback, object : Disposable {
      override fun dispose() {
        callbacks -= callback
      }
    })
  }

  suspend fun sendMessage(message: JupyterMessage) {
    val send = connection ?: throw JupyterKernelTerminatedException("No kernel for session $sessionId")
    send(message)
  }

  fun receive(message: JupyterMessage) {
    for (callback in callbacks) {
      when (message.header.msgType) {
        "debug_reply" -> callback.onDebugReply(message)
        "debug_event" -> callback.onDebugEvent(message)
        else -> callback.onMessage(message)
      }
    }
  }
}

/**
 * A local kernel reached through the stand-in's relay (`standin/jupyter/kernel_bridge.py`, run with
 * [python], which needs jupyter_client and the kernel's package): it carries a session's messages
 * to the kernel and the kernel's back.
 */
class JupyterLocalKernel private constructor(private val process: Process, val session: JupyterNotebookSession) : AutoCloseable {
  override fun close() {
    process.outputStream.close()
    if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
  }

  companion object {
    private val mapper = com.fasterxml.jackson.databind.ObjectMapper()

    @JvmStatic
    fun start(python: String = "python3", kernelName: String = "python3"): JupyterLocalKernel {
      val script = java.nio.file.Files.createTempFile("kernel_bridge", ".py").toFile().apply { deleteOnExit() }
      JupyterLocalKernel::class.java.getResourceAsStream("/standin/jupyter/kernel_bridge.py")!!.use { input -> script.outputStream().use { input.copyTo(it) } }
      val process = ProcessBuilder(python, "-u", script.path, kernelName).redirectError(ProcessBuilder.Redirect.INHERIT)
        .apply { environment()["PYDEVD_DISABLE_FILE_VALIDATION"] = "1" }.start()
      val reader = process.inputStream.bufferedReader()
      val first = reader.readLine() ?: error("the kernel did not start")
      check(mapper.readTree(first).path("ready").asBoolean()) { "unexpected kernel output: $first" }
      val session = JupyterNotebookSession(java.util.UUID.randomUUID().toString())
      val writer = process.outputStream.bufferedWriter()
      session.connect { message ->
        val line = mapper.createObjectNode()
          .put("channel", message.channel).put("msg_id", message.header.msgId).put("msg_type", message.header.msgType)
          .set<com.fasterxml.jackson.databind.node.ObjectNode>("content", message.messageContent)
        synchronized(writer) {
          if (!process.isAlive) throw JupyterKernelTerminatedException("The kernel of session ${session.sessionId} has ended")
          writer.write(mapper.writeValueAsString(line) + "\n")
          writer.flush()
        }
      }
      Thread({
        reader.lineSequence().forEach { text ->
          val node = mapper.readTree(text)
          val header = com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader(
            node.path("msg_id").asText(), node.path("msg_type").asText(), session.sessionId)
          // Only the parent's id is kept here, with an empty type and this session's id, while in
          // the Jupyter protocol a parent_header is the whole header of the request it answers.
          val parent = node.path("parent_msg_id").takeIf { it.isTextual }?.let {
            com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader(it.asText(), "", session.sessionId)
          }
          session.receive(com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage(
            node.path("channel").asText(), header, node.path("content") as com.fasterxml.jackson.databind.node.ObjectNode, parent))
        }
      }, "kernel-reader").apply { isDaemon = true }.start()
      return JupyterLocalKernel(process, session)
    }
  }
}
