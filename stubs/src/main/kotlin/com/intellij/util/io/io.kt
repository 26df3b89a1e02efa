// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as awaitFuture

interface DataExternalizer<T> {
  fun save(out: DataOutput, value: T)
  fun read(input: DataInput): T
}

interface KeyDescriptor<T> : DataExternalizer<T> {
  fun getHashCode(value: T?): Int
  fun isEqual(val1: T?, val2: T?): Boolean
}

/** Suspends until the future completes. */
suspend fun <T> CompletableFuture<T>.await(): T = awaitFuture()

fun java.nio.file.Path.createDirectories(): java.nio.file.Path = java.nio.file.Files.createDirectories(this)
