// Stand-in for the host (Jupyter plug-in, managed server runs): called members only.
package org.jetbrains.plugins.notebooks.jupyter.server.common

import com.intellij.util.messages.Topic
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

sealed interface JupyterServerState

object JupyterServerStopped : JupyterServerState
object JupyterServerStarting : JupyterServerState
data class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState
object JupyterServerFinished : JupyterServerState

fun interface JupyterServerStateListener {
  fun stateChanged(state: JupyterServerState)
}

/** One run of a managed server. */
interface JupyterServerExecution {
  val state: JupyterServerState
  fun addStateListener(listener: JupyterServerStateListener)
  fun stopServer(): CompletableFuture<*>

  /** Hears when managed servers start and stop (project topic). */
  interface Listener {
    fun managedServerStarted(execution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters)
    fun managedServerStopped(execution: JupyterServerExecution)

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic("Jupyter managed servers", Listener::class.java)
    }
  }
}
