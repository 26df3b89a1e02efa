// Stand-in for the host (database plug-in core, PSI of data sources): called members only.
package com.intellij.database.psi

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.model.RawDataSource
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.concurrent.CopyOnWriteArrayList

/** The data sources of a project, by unique id. */
class DbPsiFacade private constructor(val project: Project) {
  val dataSources: MutableList<DbDataSource> = CopyOnWriteArrayList()
  fun findDataSource(uniqueId: String?): DbDataSource? = dataSources.firstOrNull { it.uniqueId == uniqueId }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<DbPsiFacade>("DbPsiFacade")
    @JvmStatic fun getInstance(project: Project): DbPsiFacade =
      project.getUserData(KEY) ?: DbPsiFacade(project).also { project.putUserData(KEY, it) }
  }
}

/** The local data sources of a project. */
class DataSourceManager<T : RawDataSource>(val dataSources: MutableList<T> = CopyOnWriteArrayList()) {
  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<DataSourceManager<LocalDataSource>>("DataSourceManager")
    /**
     * In this stub only LocalDataSource has a manager and any other class gives null, while the
     * plug-in looks the class up among its registered data source managers.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T : RawDataSource> byDataSource(project: Project, cls: Class<T>): DataSourceManager<T>? =
      if (cls != LocalDataSource::class.java) null
      else (project.getUserData(KEY) ?: DataSourceManager<LocalDataSource>().also { project.putUserData(KEY, it) }) as DataSourceManager<T>
  }
}

object DbPresentationCore {
  @JvmStatic fun arrow(): String = "\u2192"
}
