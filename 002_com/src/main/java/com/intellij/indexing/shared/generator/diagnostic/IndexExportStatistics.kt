/*
 * Collects the measurements of a shared-index export in atomic counters and concurrent maps and
 * sets, so several threads can add to them, and is written out as JSON by Jackson.
 */
package com.intellij.indexing.shared.generator.diagnostic

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.intellij.openapi.fileTypes.FileType
import com.intellij.util.indexing.ID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** What the export of one chunk of shared indexes measured. */
class IndexExportStatistics {
  val indexingTimeMs: AtomicLong = AtomicLong()
  val totalTimeMs: AtomicLong = AtomicLong()
  val indexSizeBytes: AtomicLong = AtomicLong()
  val totalSizeOfIndexedFiles: AtomicLong = AtomicLong()
  val totalNumberOfIndexedFiles: AtomicInteger = AtomicInteger()
  val fbIndexToDirectorySize: MutableMap<ID<*, *>, Long> = ConcurrentHashMap()
  val stubIndexToDirectorySize: MutableMap<ID<*, *>, Long> = ConcurrentHashMap()
  /**
   * Map keys go through FileTypeNameSerializer, so each FileType key appears in the JSON as its
   * name.
   */
  @get:JsonSerialize(keyUsing = FileTypeNameSerializer::class)
  val fileTypeToNumberOfIndexedFiles: MutableMap<FileType, Int> = ConcurrentHashMap()
  val fbIndexToNumberOfIndexedFiles: MutableMap<ID<*, *>, Int> = ConcurrentHashMap()
  val stubIndexToNumberOfIndexedFiles: MutableMap<ID<*, *>, Int> = ConcurrentHashMap()
  val emptyFbiIndexes: MutableSet<ID<*, *>> = ConcurrentHashMap.newKeySet()
  val emptyStubIndexes: MutableSet<ID<*, *>> = ConcurrentHashMap.newKeySet()
}

/** A file type in the JSON of the statistics: its name. */
private class FileTypeNameSerializer : JsonSerializer<FileType>() {
  /**
   * Uses writeFieldName rather than writeString because the value is written as a JSON object key.
   */
  override fun serialize(value: FileType, gen: JsonGenerator, serializers: SerializerProvider) = gen.writeFieldName(value.name)
}
