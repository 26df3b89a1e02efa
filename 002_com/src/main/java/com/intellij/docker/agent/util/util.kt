package com.intellij.docker.agent.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.exception.DockerException
import java.util.concurrent.CompletableFuture

/** A value computed on first read and kept until [drop]. */
class SynchronizedClearableLazy<T>(private val compute: () -> T) {
  private var cached: Any? = UNSET

  val value: T
    @Synchronized get() {
      if (cached === UNSET) cached = compute()
      @Suppress("UNCHECKED_CAST")
      return cached as T
    }

  @Synchronized
  fun drop() {
    cached = UNSET
  }

  private object UNSET
}

fun String.trimShaPrefix(): String = removePrefix("sha256:")

/** One future of all the results, in order; it fails when one of them fails. */
fun <T> List<CompletableFuture<T>>.joinToSingleFuture(): CompletableFuture<List<T>> =
  CompletableFuture.allOf(*toTypedArray()).thenApply { map { it.join() } }

/** The engine's own message from an error response ("Status 404: {"message":"..."}"), if there is one. */
fun extractDockerErrorMessage(e: DockerException): String? {
  val text = e.message ?: return null
  val json = text.substring(text.indexOf('{').takeIf { it >= 0 } ?: return null)
  return runCatching { ObjectMapper().readTree(json).get("message")?.asText() }.getOrNull()?.takeIf { it.isNotBlank() }
}

/** A compose project as the engine reports it. */
class DockerComposeData(val version: String?, val project: String)
