/*
 * Lists Docker images on the context's executor and returns a future that receives either the
 * image list or the failure. Docker errors are logged at debug level and may be rewrapped with a
 * readable message.
 */
package com.intellij.docker.agent.util

import com.github.dockerjava.api.exception.DockerException
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.impl.ApiTask
import java.io.IOException
import java.util.concurrent.CompletableFuture

fun DockerAgentContext.imagesLs(all: Boolean): CompletableFuture<List<DockerAgentImage>> {
  val result = CompletableFuture<List<DockerAgentImage>>()
  executor.execute {
    try {
      result.complete(listImages(all))
    }
    catch (e: Error) {
      ApiTask.LOG.error("", e)
      throw e
    }
    catch (e: IOException) {
      ApiTask.LOG.error("", e)
      result.completeExceptionally(e)
    }
    catch (ex: DockerException) {
      ApiTask.LOG.debug("", ex)
      // When a message can be extracted, the new exception keeps the original HTTP status and has
      // the original as its cause. Otherwise the original exception is passed on unchanged.
      extractDockerErrorMessage(ex)?.let {
        result.completeExceptionally(DockerException(it, ex.httpStatus, ex))
      } ?: run {
        result.completeExceptionally(ex)
      }
    }
    catch (other: Throwable) {
      ApiTask.LOG.debug("", other)
      result.completeExceptionally(other)
    }
  }
  return result
}
