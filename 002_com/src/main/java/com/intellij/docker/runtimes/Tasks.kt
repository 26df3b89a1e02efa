/*
 * Runs an agent computation on the runtime's task executor and returns its result as a future.
 * ServerRuntimeException failures are logged as warnings before they reach the future, while
 * not-found failures reach it without logging.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.openapi.util.Computable
import com.intellij.remoteServer.util.ServerRuntimeException
import java.util.concurrent.CompletableFuture

fun <T> DockerRuntimeBase.makeAgentPromise(agentComputable: Computable<out T>) = CompletableFuture<T>().also { future ->
  taskExecutor.submit {
    try {
      future.complete(agentTaskExecutor.execute(agentComputable))
    }
    catch (e: ServerRuntimeException) {
      DockerRuntimeBase.LOG.warn(e)
      future.completeExceptionally(e)
    }
    catch (e: NotFoundException) {
      future.completeExceptionally(e)
    }
  }
}
