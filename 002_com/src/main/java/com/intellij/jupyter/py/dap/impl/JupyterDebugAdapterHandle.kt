package com.intellij.jupyter.py.dap.impl

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.py.debugger.remote.JupyterDebugRequestMessageBuilder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.asDisposable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ### Role
 * Acts as the direct Debug Adapter Protocol (DAP) endpoint for a JupyterPythonDapRunProfile execution session. Manages
 * the bidirectional conversion between DAP client messages (content-length framing) and Jupyter kernel DAP requests,
 * plus back-channel forwarding of debug events and debug replies.
 *
 * ### Function
 * ```
 *     Debug client               JupyterDebugAdapterHandle             Kernel / Jupyter server
 *          |                              |                                      |
 *          | -- DAP request (Content-Length headers + JSON) -->           |
 *          |                              | build Jupyter debug_request -------> |
 *          |                              |                                      |
 *          |                              | <-- debug_reply / debug_event --     |
 *          |                              | forward content as DAP message       |
 *          | <---- DAP response / event ---|
 * ```
 *
 * Handles range:
 * - Incoming DAP JSON from the client with Content-Length headers.
 * - Outgoing DAP responses/events with the same framing.
 * - Jupyter debug_request/reply/event bridging via [JupyterNotebookSession].
 * - Cleanup: bounded wait for a forwarded disconnect request, JupyterExecutionManager interrupt, session tracking
 *   close, callback disposal, scope cancel.
 *
 * Extends/collaborates with:
 * - JupyterNotebookSession: message transmission and callback registration.
 * - JupyterDebugRequestMessageBuilder: Jupyter wire format conversion for DAP requests.
 * - JupyterExecutionManager: fallback execution interruption.
 * - JupyterDebugSessionManager: session state tracking.
 */
class JupyterDebugAdapterHandle(
  val project: Project,
  profile: JupyterPythonDapRunProfile
) : DebugAdapterHandle {

  companion object {
    private const val COMMAND_KEY = "command"
    /**
     * Compared with the command field of each client request to detect the client's own
     * disconnect.
     */
    private const val DISCONNECT_CMD = "disconnect"
  }

  /**
   * A child of the shared Jupyter scope: cancelling it in disconnect() stops the reader and
   * pending writes without touching the parent.
   */
  private val scope = JupyterCoroutine.Utils.scope.childScope("Debug ${profile.getName()}")

  val notebookVirtualFile: BackedNotebookVirtualFile = profile.notebookVirtualFile

  val notebookSession: JupyterNotebookSession = profile.notebookSession

  /* ------------------------------------------------------------------
     ### Section: Streams (Response + Request Pipes)
     Two pipe pairs bridge the DAP client <-> internal processing loop.
     Response path converts internal DAP messages to the client; request path
     feeds raw client DAP JSON into the internal processing loop.
     ------------------------------------------------------------------ */

  /** Response pipe: wraps Kernel responses/events -> DAP input stream. */
  private val responsePipe: Pipe = Pipe.open()

  /** Request pipe: routes raw DAP client JSON into the internal loop. */
  private val requestPipe: Pipe = Pipe.open()

  /** Public response input for the DAP client. */
  override val input: InputStream = Channels.newInputStream(responsePipe.source())

  /** Stream the DAP client writes its requests into. */
  override val output: OutputStream get() = requestOutputStream

  /** Internal response writer that serializes async callback events to responsePipe.sink(). */
  private val responseOutputStream: OutputStream = Channels.newOutputStream(responsePipe.sink())

  /** Internal reader for incoming DAP JSON and forwarding to internal processing. */
  private val requestInputStream: InputStream = Channels.newInputStream(requestPipe.source())

  /** Writer exposed as [output]; feeds requestPipe.sink() for the request reader. */
  private val requestOutputStream: OutputStream = Channels.newOutputStream(requestPipe.sink())

  /* ------------------------------------------------------------------
     ### Section: Synchronization + Lifecycle Flags
     responseWriteLock serializes stream writes from async callbacks.
     shuttingDown prevents backwards traffic after disconnect.
     disconnectForwarded lets teardown wait (bounded) until a disconnect
     request from the client has been forwarded.
     ------------------------------------------------------------------ */

  /** Protects responseOutputStream from concurrent writes from multi-thread callback dispatch. */
  private val responseWriteLock = Mutex()

  /** Runs response writes one at a time in the order they were launched. */
  private val responseDispatcher = Dispatchers.IO.limitedParallelism(1)

  /** Prevents messages from flooding the stream during teardown. */
  private val shuttingDown = AtomicBoolean(false)

  /** Signals that the disconnect request was forwarded to the kernel. */
  private val disconnectForwarded = CompletableDeferred<Unit>()

  /* ------------------------------------------------------------------
     ### Section: Kernel Callback (Debug Reply/Event Forwarding)
     Receives Jupyter debug_reply messages and forwards them as DAP JSON.
     debug_event messages are forwarded to the client the same way.
     ------------------------------------------------------------------ */

  /** Receives Jupyter debug_reply and debug_event messages and forwards them as DAP JSON. */
  private val callback: JupyterExecutionCallback = object : JupyterExecutionCallback {

    // Replies and events both go through processMessage, so the client receives the kernel's
    // message content unchanged as the DAP body.
    override fun onDebugReply(message: JupyterMessage) {
      val content = message.messageContent
      thisLogger().debug(
        """
        [JupyterDebugAdapterHandle] Received REPLY from Jupyter server:
           Message: $message
           Content: $content
           ════════════════════════════════════════════════════════
        """.trimIndent()
      )
      processMessage(content)
    }

    // Events are framed exactly like replies; ordering between them follows arrival order.
    override fun onDebugEvent(message: JupyterMessage) {
      val content = message.messageContent
      thisLogger().debug(
        """
        [JupyterDebugAdapterHandle] Received EVENT from Jupyter server:
           Message: $message
           Content: $content
           ════════════════════════════════════════════════════════
        """.trimIndent()
      )
      processMessage(content)
    }
  }

  /**
   * Tying the callback to the scope disposes it whenever the scope is cancelled, not only through
   * the explicit dispose in disconnect().
   */
  init {
    /* ------------------------------------------------------------------
       ### Block: Register disposal + callback
       Ensure kernel callback disposal is tracked by the coroutine scope,
       so scope cancellation cleans up callback registration.
       ------------------------------------------------------------------ */
    Disposer.register(scope.asDisposable(), callback)

    /* ------------------------------------------------------------------
       ### Block: Register kernel callback
       Forward kernel messages (debug reply/event) to the DAP callback above.
       ------------------------------------------------------------------ */
    notebookSession.registerCallback(callback)

    /* ------------------------------------------------------------------
       ### Block: Start Request Reader
       Start reading DAP headers and bodies from requestInputStream.
       Headers without a valid Content-Length are skipped.
       ------------------------------------------------------------------ */
    startRequestReader()
  }


  /* ------------------------------------------------------------------
     ### Section: DAP Request Reader (Continuous Loop)
     Single coroutine that continuously reads raw DAP JSON from the request
     input stream, parses it, and forwards it to the kernel via the notebook
     session. Detects disconnect requests.
     ------------------------------------------------------------------ */

  private fun startRequestReader() {
    scope.launch(Dispatchers.IO) {
      try {
        val bufferedInputStream = requestInputStream.buffered()
        while (true) {
          // Null means the stream ended before a full header block arrived, which ends the reader
          // loop.
          val headers = readHeaders(bufferedInputStream) ?: break
          // A header block with no parsable Content-Length is dropped, and the next read starts
          // right after its blank line; e.g. "Content-Length: 42\r\n\r\n" yields 42.
          val contentLength = headers.lineSequence()
            .firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
            ?.substringAfter(":")
            ?.trim()
            ?.toIntOrNull() ?: continue

          val bodyBytes = bufferedInputStream.readNBytes(contentLength)
          // readNBytes returns fewer bytes only when the stream ends, so a short body means the
          // pipe closed mid-message and the reader stops instead of parsing a partial JSON.
          if (bodyBytes.size != contentLength) break

          val requestJson = String(bodyBytes, StandardCharsets.UTF_8)
          // A body that is not a JSON object throws here and ends the reader through one of the
          // catches below.
          val request = jackson.readValue(requestJson, ObjectNode::class.java)
          Logger.getInstance(JupyterDebugAdapterHandle::class.java).debug("Received DAP Request: $requestJson")
          // The command is read before sending so the disconnect check below does not depend on
          // what sendRequestToServer does with the node.
          val command = request.get(COMMAND_KEY)?.asText()

          sendRequestToServer(request)

          // The flag is completed only after sendRequestToServer has returned, so the wait in
          // disconnect() covers the actual send to the kernel.
          if (command == DISCONNECT_CMD) {
            disconnectForwarded.complete(Unit)
          }
        }
      }
      catch (e: IOException) {
        /* ------------------------------------------------------------------
           ### Block: Silent I/O end
           The request pipe source is normally closed by disconnect.
           A closed pipe source is an expected teardown signal.
           ------------------------------------------------------------------ */
        if (!shuttingDown.get()) {
          Logger.getInstance(JupyterDebugAdapterHandle::class.java).error("DAP Reader stopped unexpectedly", e)
          disconnect()
        }
      }
      catch (_: JupyterKernelTerminatedException) {
        /* ------------------------------------------------------------------
           ### Block: Kernel terminated
           A terminated kernel ends the reader quietly instead of being
           treated as an error.
           ------------------------------------------------------------------ */
      }
      catch (t: Throwable) {
        // Any failure other than a closed pipe or a terminated kernel, including a body that fails
        // to parse, is logged as an error and tears the session down.
        Logger.getInstance(JupyterDebugAdapterHandle::class.java).error("DAP Reader stopped unexpectedly", t)
        // Runs teardown from inside the reader coroutine; the scope cancel at the end of
        // disconnect() then also ends this coroutine.
        disconnect()
      }
    }
  }

  /**
   * Reads one byte at a time so no body bytes are consumed past the blank line; each byte becomes
   * one char, which suits ASCII headers.
   */
  private fun readHeaders(stream: InputStream): String? {
    val headers = StringBuilder()
    while (true) {
      val b = stream.read()
      // End of stream before the terminator discards any partial header.
      if (b == -1) return null
      headers.append(b.toChar())
      // The header block ends at the first CRLF CRLF; the returned text keeps that terminator.
      if (headers.endsWith("\r\n\r\n")) break
    }
    return headers.toString()
  }

  /* ------------------------------------------------------------------
     ### Section: Outbound Message Dispatch (Kernel -> Client)
     Processes messages from the Jupyter kernel and writes them with
     Content-Length framing to the client via responseOutputStream.
     ------------------------------------------------------------------ */

  private fun processMessage(message: ObjectNode) {
    // Early exit avoids launching a coroutine per message once teardown has begun.
    if (shuttingDown.get()) {
      return
    }

    /* ------------------------------------------------------------------
       ### Block: Serialize to Client
       Launch a coroutine and acquire responseWriteLock so that writes from
       different callbacks are sequenced.
       ------------------------------------------------------------------ */

    scope.launch(responseDispatcher) {
      try {
        responseWriteLock.withLock {
          // Checked again under the lock because disconnect() can start between the launch and
          // lock acquisition; without it a message could be written into pipes being closed.
          if (shuttingDown.get()) {
            return@withLock
          }
          val contentJson = jackson.writeValueAsString(message)
          val contentBytes = contentJson.toByteArray(StandardCharsets.UTF_8)
          thisLogger().debug(
            """
            [JupyterDebugAdapterHandle] Writing RESPONSE to DAP client:
               Message Object: $message
               JSON Content: $contentJson
               Content-Length: ${contentBytes.size}
               ════════════════════════════════════════════════════════
            """.trimIndent()
          )
          // Content-Length counts UTF-8 bytes, not characters; e.g. the body {"a":"é"} is 9
          // characters but 10 bytes.
          val header = "Content-Length: ${contentBytes.size}\r\n\r\n"

          responseOutputStream.write(header.toByteArray(StandardCharsets.UTF_8))
          responseOutputStream.write(contentBytes)
          // Flushed inside the lock so header and body reach the client as one contiguous frame
          // before another callback writes.
          responseOutputStream.flush()
        }
      }
      catch (_: IOException) {
        // Client pipe closed; silently discard responses after disconnect begins.
      }
    }
  }

  /* ------------------------------------------------------------------
     ### Section: Disconnect (Teardown + Resource Cleanup)
     Idempotent cleanup: guards against duplicate teardown with AtomicBoolean,
     waits briefly for the client's disconnect request to propagate, then
     interrupts the fallback execution and tears down all tracked resources.
     ------------------------------------------------------------------ */

  override suspend fun disconnect() {
    /* ------------------------------------------------------------------
       ### Block: Idempotency Guard
       Only the first call executes the body; subsequent calls return
       immediately. This prevents double-teardown on duplicate disconnect.
       ------------------------------------------------------------------ */
    if (!shuttingDown.compareAndSet(false, true)) return

    /* ------------------------------------------------------------------
       ### Block: Wait for Client Disconnect Forwarding (Bounded)
       If the client has already sent a disconnect request, wait briefly for
       the request-reader coroutine to forward it to the kernel. Bounded by
       dap.timeout.disconnect.normal so that a client that skips the
       disconnect request path does not block teardown.
       ------------------------------------------------------------------ */
    withTimeoutOrNull(Registry.get("dap.timeout.disconnect.normal").asInteger().toDuration(DurationUnit.MILLISECONDS)) {
      // Times out after the registry value in milliseconds, and teardown continues either way;
      // when disconnect() is called from the reader's error path the flag is never completed, so
      // this waits the full timeout.
      disconnectForwarded.await()
    }

    /* ------------------------------------------------------------------
       ### Block: Teardown Writes / Request Stream
       Best-effort close; swallow IO failures to avoid breaking cleanup
       when client pipe operations race with cancellation.
       ------------------------------------------------------------------ */
    try { requestInputStream.close() } catch (_: Throwable) {}

    // Interrupts the notebook execution even when the kernel already handled the disconnect;
    // failures are ignored so the remaining cleanup still runs.
    try {
      /* ------------------------------------------------------------------
         ### Block: Fallback Execution Interrupt
         Interrupt execution directly; this is best-effort.
         ------------------------------------------------------------------ */
      JupyterExecutionManager.getInstance(project, notebookVirtualFile).interruptExecution()
    }
    catch (_: Throwable) {
      // Failures here are not actionable during teardown.
    }

    /* ------------------------------------------------------------------
       ### Block: Tracking Cleanup
       Mark the debug session as finished in the session manager.
       ------------------------------------------------------------------ */
    JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(notebookVirtualFile)

    /* ------------------------------------------------------------------
       ### Block: Pipe Tear-Down
       Close all four pipe halves.
       ------------------------------------------------------------------ */
    try { responsePipe.sink().close() } catch (_: Throwable) {}

    // Closing the response source ends the client's reads from input; a read blocked on the
    // channel gets an IOException.
    try { responsePipe.source().close() } catch (_: Throwable) {}

    try { requestPipe.sink().close() } catch (_: Throwable) {}

    // Closing the request source ends a read blocked in the reader loop with an IOException, which
    // the reader treats as normal shutdown.
    try { requestPipe.source().close() } catch (_: Throwable) {}

    /* ------------------------------------------------------------------
       ### Block: Session + Scope Teardown
       Dispose the kernel callback, then cancel the coroutine scope to
       terminate the stream loop and release any remaining coroutines.
       ------------------------------------------------------------------ */
    Disposer.dispose(callback)
    // Cancelled last because disconnect() may run inside a coroutine of this scope; cancelling
    // earlier would cancel the suspending wait above.
    scope.cancel("Debug session stopped")
  }


  /* ------------------------------------------------------------------
     ### Section: Outbound Request Dispatch (Client -> Kernel)
     Builds a Jupyter-formatted debug request from the client's DAP message
     and sends it to the kernel via the notebook session.
     ------------------------------------------------------------------ */

  private suspend fun sendRequestToServer(request: ObjectNode) {
    val command = request.get(COMMAND_KEY)?.asText()
    // disconnect() sets shuttingDown before it waits for the forwarded disconnect, so a disconnect
    // command must still get through here while every other command is dropped.
    if (shuttingDown.get() && command != DISCONNECT_CMD) {
      Logger.getInstance(JupyterDebugAdapterHandle::class.java).debug(
        """
        [JupyterDebugAdapterHandle] Skipping sending REQUEST to Jupyter server due to shutdown:
           Request: $request
           Session ID: ${notebookSession.sessionId}
           Command: $command
           Shutdown flag: ${shuttingDown.get()}
           Disconnect command: ${DISCONNECT_CMD}
           ════════════════════════════════════════════════════════
        """.trimIndent()
      )
      return
    }
    // The notebook session id is attached so the request is routed to this notebook's kernel
    // session.
    val requestMessage = JupyterDebugRequestMessageBuilder(request, notebookSession.sessionId).build()
    Logger.getInstance(JupyterDebugAdapterHandle::class.java).debug(
      """
      [JupyterDebugAdapterHandle] Sending REQUEST to Jupyter server:
         Request: $request
         Session ID: ${notebookSession.sessionId}
         Built Jupyter Message: $requestMessage
         ════════════════════════════════════════════════════════
      """.trimIndent()
    )

    // Exceptions from sending propagate to the reader loop, where a terminated kernel ends it
    // quietly and other failures trigger disconnect().
    notebookSession.sendMessage(requestMessage)
  }
}
