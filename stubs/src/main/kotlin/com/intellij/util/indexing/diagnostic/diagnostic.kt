// Stand-in for the host (IDE platform, indexing diagnostics): called members only.
package com.intellij.util.indexing.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import java.time.format.DateTimeFormatter

object IndexDiagnosticDumperUtils {
  val diagnosticTimestampFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss.SSS")

  /** `indexing-diagnostic` beside the config folder, in the log folder. */
  val indexingDiagnosticDir: Path get() = PathManager.getConfigDir().resolveSibling("log").resolve("indexing-diagnostic")
}
