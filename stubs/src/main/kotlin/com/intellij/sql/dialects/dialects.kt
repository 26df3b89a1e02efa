// Stand-in for the host (SQL plug-in): called members only.
package com.intellij.sql.dialects

import com.intellij.database.Dbms
import com.intellij.database.model.CasingProvider
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.Casing

/** The SQL language of one DBMS, a dialect of SQL; [id] is what drivers name as their dialect. Unquoted names ignore case. */
open class SqlLanguageDialect(id: String, val dbms: Dbms) : com.intellij.lang.Language(com.intellij.sql.psi.SqlLanguage, id), CasingProvider {
  override fun getCasing(kind: ObjectKind, context: DasObject?): Casing = Casing.ANY
  override fun toString(): String = id
}

open class SqlLanguageDialectEx(id: String, dbms: Dbms) : SqlLanguageDialect(id, dbms)
