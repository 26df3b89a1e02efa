// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as awaitFuture

/** Suspends until the future completes. */
suspend fun <T> CompletableFuture<T>.await(): T = awaitFuture()

fun java.nio.file.Path.createDirectories(): java.nio.file.Path = java.nio.file.Files.createDirectories(this)
