// Stand-in for the host (database plug-in core, driver files): called members only. Nothing is
// downloaded here: a download task marks the artifacts as present.
package com.intellij.database.dataSource.validation

import com.intellij.database.dataSource.DatabaseArtifactList
import com.intellij.database.dataSource.DatabaseArtifactRef
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.view.ui.DatabaseConfigEditor
import com.intellij.openapi.progress.ProgressIndicator

/** A job with a name, run under a progress indicator. */
open class NamedProgressive(val name: String, private val job: (ProgressIndicator) -> Unit) {
  fun run(indicator: ProgressIndicator) = job(indicator)
}

object DatabaseDriverValidator {
  @JvmStatic fun isDriverFilesUpToDate(driver: DatabaseDriver, artifacts: List<DatabaseArtifactRef>): Boolean = artifacts.all { it.isDownloaded }

  @JvmStatic fun createDownloaderTask(dataSource: LocalDataSource, editor: DatabaseConfigEditor?): NamedProgressive =
    NamedProgressive("Download driver files") { indicator ->
      dataSource.databaseDriver?.artifacts?.forEach { indicator.text = it.id; it.isDownloaded = true }
    }

  @JvmStatic fun createDownloadTask(artifact: DatabaseArtifactList.ArtifactVersion, driver: DatabaseDriver, controller: Any?): NamedProgressive =
    NamedProgressive("Download ${artifact.artifact.id} ${artifact.version}") { indicator ->
      indicator.text = artifact.artifact.id
      driver.artifacts.filter { it.id == artifact.artifact.id && it.version == artifact.version }.forEach { it.isDownloaded = true }
    }
}
