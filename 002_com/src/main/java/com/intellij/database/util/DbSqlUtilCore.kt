package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.database.psi.DbElement
import com.intellij.database.remote.jdbc.helpers.JdbcHelper
import com.intellij.psi.PsiElement
import com.intellij.sql.dialects.SqlLanguageDialect

object DbSqlUtilCore {
  /** The dialect of a database element's data source; other elements carry none here. */
  @JvmStatic fun getSqlDialect(element: PsiElement?): SqlLanguageDialect? =
    (element as? DbElement)?.let { getSqlDialect(it.dataSource.dbms) }

  @JvmStatic fun getSqlDialect(dbms: Dbms): SqlLanguageDialect = SqlDialects.forDbms(dbms)

  /**
   * A quoted SQL string literal of [prefix] + text + [suffix]: with [escapeRegex] the text's LIKE
   * wildcards are escaped by [helper] first, and quotes are doubled.
   */
  @JvmStatic
  fun toStringLiteral(text: String, dbms: Dbms, escapeRegex: Boolean, prefix: String?, suffix: String?, multiline: Boolean,
                      helper: JdbcHelper): String {
    val body = if (escapeRegex) helper.escapeSqlRegex(text, true) else text
    return "'" + ((prefix ?: "") + body + (suffix ?: "")).replace("'", "''") + "'"
  }
}
