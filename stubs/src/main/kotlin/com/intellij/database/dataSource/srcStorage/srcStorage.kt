// Stand-in for the host (database plug-in core, DDL sources of a model): called members only.
package com.intellij.database.dataSource.srcStorage

import com.intellij.database.model.basic.BasicModModel
import com.intellij.database.psi.DbElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Keeps a model's DDL source files in step with it; a write session ends when closed. */
abstract class DbSrcModelStorageCore {
  abstract fun <R : AutoCloseable?> startWriteSession(project: Project?, model: BasicModModel, modality: ModalityState,
                                                       asyncRefresh: Boolean, notify: Boolean): R
}

/** DDL source files live under `.../dbsrc/<data source id>/...`. */
object DbSrcUtilsCore {
  @JvmStatic fun isDbSrcFile(file: VirtualFile?): Boolean = file != null && "/dbsrc/" in file.path
  @JvmStatic fun getDataSource(file: VirtualFile?): String? = file?.path?.substringAfter("/dbsrc/")?.substringBefore('/')
  @JvmStatic fun <T : DbElement> findDbElement(project: Project, path: String, cls: Class<T>): T? = null
}
