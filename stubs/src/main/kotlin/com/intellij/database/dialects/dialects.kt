// Stand-in for the host (database plug-in core, dialects): called members only.
package com.intellij.database.dialects

import com.intellij.database.Dbms
import com.intellij.database.model.ObjectKind
import java.util.concurrent.ConcurrentHashMap

/** The database dialect of one DBMS: which namespace kind its search path names. */
open class DatabaseDialectEx(val dbms: Dbms, val searchPathObjectKind: ObjectKind?) {
  override fun toString(): String = "dialect $dbms"
}

object DatabaseDialects {
  private val generic = DatabaseDialectEx(Dbms.UNKNOWN, null)
  private val byDbms = ConcurrentHashMap<Dbms, DatabaseDialectEx>()

  @JvmStatic fun getGenericDialect(): DatabaseDialectEx = generic
  @JvmStatic fun findByDbms(dbms: Dbms): DatabaseDialectEx? = byDbms[dbms]
  /** Installs the dialect of a DBMS (the host's dialect plug-ins do). */
  @JvmStatic fun register(dialect: DatabaseDialectEx) { byDbms[dialect.dbms] = dialect }
}
