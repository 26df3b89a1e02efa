/*
 * Runs Docker API calls with error handling in two styles. launchApiTask runs a computation
 * synchronously through ApiTaskBase with the receiving error handler. launchStateChange builds on
 * it and gives an unnamed NotModifiedException a readable message. promiseApiTask runs the
 * computation on the context's executor and mirrors the outcome of the returned future into a new
 * future, turning failures into logged and reworded exceptions.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.exception.DockerException
import com.github.dockerjava.api.exception.NotModifiedException
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.util.extractDockerErrorMessage
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler
import java.io.IOException
import java.util.concurrent.CompletableFuture

@Deprecated("ApiTask(Base) was needed for old agent. Use #promiseApiTask instead")
fun <T> CloudAgentErrorHandler.launchApiTask(computation: () -> T): T {
  return object : ApiTaskBase<T>(this) {
    @Throws(IOException::class, ApiTaskException::class)
    override fun doPerform(): T {
      return computation()
    }
  }.perform()
}

fun CloudAgentErrorHandler.launchStateChange(computation: () -> Unit) {
  launchApiTask {
    try {
      computation()
    }
    catch (e: NotModifiedException) {
      // The replacement keeps the original exception as its cause.
      if (e.message == null) {
        // making our own message
        throw NotModifiedException(DockerAgentBundle.message("ApiTasks.container.is.in.target.state.error"), e)
      }
      throw e
    }
  }
}

inline fun <reified T> DockerAgentContext.promiseApiTask(crossinline computation: () -> CompletableFuture<T>): CompletableFuture<T> {
  val result = CompletableFuture<T>()
  this.executor.execute {
    try {
      computation().thenAccept {
        result.complete(it)
      }.exceptionally {
        // The exception reaching this handler wraps the original failure, so cause passes the
        // underlying error on.
        result.completeExceptionally(it.cause)
        null
      }
    }
    catch (e: Error) {
      ApiTask.LOG.error("", e)
      throw e
    }
    catch (e: IOException) {
      ApiTask.LOG.error("", e)
      result.completeExceptionally(e)
    }
    catch (e: DockerException) {
      ApiTask.LOG.debug("", e)
      val userFriendlyMessage = extractDockerErrorMessage(e)
      if (userFriendlyMessage != null) {
        // The new exception keeps the HTTP status and has the original as its cause.
        result.completeExceptionally(DockerException(userFriendlyMessage, e.httpStatus, e))
      }
      else {
        result.completeExceptionally(e)
      }
    }
    catch (e: Throwable) {
      ApiTask.LOG.debug("", e)
      result.completeExceptionally(e)
    }
  }
  // Returned at once and completed later by the task on the executor.
  return result
}
