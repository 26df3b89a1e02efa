// Stand-in for the host (database plug-in core, virtual files of database objects): called members only.
package com.intellij.database.vfs

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.project.Project

/** The virtual file of a database object: `<data source id>/<object path>`. */
class DatabaseElementVirtualFileImpl(val dataSourceId: String, objectPath: String) :
  com.intellij.openapi.vfs.VirtualFile(java.nio.file.Paths.get(dataSourceId, objectPath)) {
  fun findDataSource(project: Project): DbDataSource? = DbPsiFacade.getInstance(project).findDataSource(dataSourceId)
  fun findElement(project: Project): DbElement? = findDataSource(project)
}
