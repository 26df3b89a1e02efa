/*
 * Reports shared index export statistics in two forms: a readable summary written to the IDE log,
 * and the whole statistics object serialized as JSON into the indexing diagnostic directory.
 * dumpStatistics is the public entry point. It builds the summary through
 * getPresentableStatistics, which hands each section to StringBuilder extensions that sort entries
 * so the largest values come first. Apart from the logger and a reused Jackson mapper, the object
 * keeps no state.
 */
package com.intellij.indexing.shared.generator.diagnostic

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.diagnostic.IndexDiagnosticDumperUtils
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.io.path.writeText

object IndexExportStatisticsDumper {
  private val LOG = Logger.getInstance(IndexExportStatisticsDumper::class.java)
  /**
   * Created once and reused for every dump; it serializes the statistics with Kotlin-aware Jackson
   * defaults.
   */
  private val jacksonMapper: ObjectMapper = jacksonObjectMapper()

  fun dumpStatistics(chunkName: String, exportStatistics: IndexExportStatistics) {
    // The summary is built before the try block, so a failure while formatting it propagates to
    // the caller instead of being logged.
    LOG.info("Statistics for " + chunkName + "\n" + exportStatistics.getPresentableStatistics())
    try {
      val timestamp = IndexDiagnosticDumperUtils.diagnosticTimestampFormat.format(LocalDateTime.now())
      // Each file name carries a timestamp, so successive dumps produce separate files. Two dumps
      // that format to the same timestamp write the same path, and writeText replaces the earlier
      // content.
      val targetPath = IndexDiagnosticDumperUtils.indexingDiagnosticDir.resolve("shared-indexes-export-stats-$timestamp.json")

      // Creates the diagnostic directory if it is missing; createDirectories does nothing when it
      // already exists, and a path without a parent skips this step.
      targetPath.parent?.also { Files.createDirectories(it) }
      targetPath.writeText(jacksonMapper.writeValueAsString(exportStatistics))
    }
    catch (e: Exception) {
      // Any I/O or serialization error is logged and swallowed, so a failed dump does not abort
      // the caller.
      LOG.error("Failed to dump exporter statistics", e)
    }
  }

  private fun IndexExportStatistics.getPresentableStatistics(): String = buildString {
    appendLine("Shared index generation statistics")
    appendLine("Indexing time " + StringUtil.formatDuration(indexingTimeMs.get()))
    appendLine("Total time " + StringUtil.formatDuration(totalTimeMs.get()))
    appendLine("Index size " + StringUtil.formatFileSize(indexSizeBytes.get()))
    appendLine("Total number of indexed files: $totalNumberOfIndexedFiles")
    appendLine("Total size of indexed files: " + StringUtil.formatFileSize(totalSizeOfIndexedFiles.get()))
    appendLine()
    appendLine("Per file type statistics")
    // Inside buildString the plain this is the StringBuilder, so the labelled this is needed to
    // pass the statistics receiver.
    appendPerFileTypeStatistics(exportStatistics = this@getPresentableStatistics)

    appendLine()
    appendLine("Per index directories sizes statistics")
    appendPerIndexDirectorySizesStatistics(exportStatistics = this@getPresentableStatistics)

    appendLine()
    appendLine("Per index data statistics")
    appendPerIndexStatistics(exportStatistics = this@getPresentableStatistics)

    appendLine()
  }

  /**
   * IDs are replaced by their names before sorting, so two IDs sharing a name collapse into one
   * entry, and mapKeys keeps the later value.
   */
  private fun StringBuilder.appendPerIndexDirectorySizesStatistics(exportStatistics: IndexExportStatistics) {
    appendLine("Sizes of file based indexes: ")
    appendKeyValues(
      data = exportStatistics.fbIndexToDirectorySize.mapKeys { (indexId, _) -> indexId.name },
      valueToString = { StringUtil.formatFileSize(it) }
    )

    appendLine()
    appendLine("Sizes of stub indexes: ")
    appendKeyValues(
      data = exportStatistics.stubIndexToDirectorySize.mapKeys { (indexId, _) -> indexId.name },
      valueToString = { StringUtil.formatFileSize(it) }
    )
  }

  private fun StringBuilder.appendPerFileTypeStatistics(exportStatistics: IndexExportStatistics) {
    appendKeyValues(
      data = exportStatistics.fileTypeToNumberOfIndexedFiles.mapKeys { (fileType, _) -> fileType.name },
    )
  }

  /**
   * Writes one indented "key: value" line per entry, largest value first. sortedByDescending is
   * stable, so equal values keep the map's iteration order. An empty map adds nothing under its
   * header.
   */
  private fun <V : Comparable<V>> StringBuilder.appendKeyValues(
    data: Map<String, V>,
    valueToString: (V) -> String = { it.toString() }
  ) {
    for ((key, value) in data.entries.sortedByDescending { (_, value) -> value }) {
      appendLine("    $key: ${valueToString(value)}")
    }
  }

  private fun StringBuilder.appendPerIndexStatistics(exportStatistics: IndexExportStatistics) {
    appendLine("File based indices (${exportStatistics.fbIndexToNumberOfIndexedFiles.size}): ")
    // Most indexed files first; among equal counts, empty indexes first
    val comparator = compareBy<Map.Entry<ID<*, *>, Int>> { it.value }
      .thenBy { it.key.isEmptyIndex(exportStatistics) }
      .reversed()
    // The same comparator orders the stub indices below. For example, counts 9, 5 (empty) and 5
    // (non-empty) print in that order.
    for ((indexId, numberOfIndexedFiles) in exportStatistics.fbIndexToNumberOfIndexedFiles
      .entries
      .sortedWith(comparator)) {
      // Emptiness is checked against both the file based and stub empty sets, whichever map the ID
      // came from.
      appendIndexStatistics(indexId, numberOfIndexedFiles, indexId.isEmptyIndex(exportStatistics))
    }

    appendLine()
    appendLine("Stub indices (${exportStatistics.stubIndexToNumberOfIndexedFiles.size}): ")
    for ((indexId, numberOfIndexedFiles) in exportStatistics.stubIndexToNumberOfIndexedFiles
      .entries
      .sortedWith(comparator)) {
      appendIndexStatistics(indexId, numberOfIndexedFiles, indexId.isEmptyIndex(exportStatistics))
    }
    appendLine()
  }

  private fun StringBuilder.appendIndexStatistics(indexId: ID<*, *>, numberOfIndexedFiles: Int, isEmptyIndex: Boolean) {
    append("    ")
      .append("Generator for ").append(indexId).append(" indexed ").append(numberOfIndexedFiles)
      .append(" files")
    // The marker is appended before the line break, so it stays on the same line as the count.
    if (isEmptyIndex) append(" (empty indexed data)")
    appendLine()
  }

  private fun ID<*, *>.isEmptyIndex(exportStatistics: IndexExportStatistics): Boolean {
    return this in exportStatistics.emptyFbiIndexes || this in exportStatistics.emptyStubIndexes
  }
}
