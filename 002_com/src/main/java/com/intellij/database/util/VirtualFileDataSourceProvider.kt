package com.intellij.database.util

import com.intellij.database.DatabaseDataKeysCore
import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The data source a file is bound to: the one attached to the file. */
object VirtualFileDataSourceProvider {
  @JvmStatic fun findDataSource(project: Project, file: VirtualFile): DbDataSource? = DatabaseDataKeysCore.DATA_SOURCE_KEY.get(file)
}
