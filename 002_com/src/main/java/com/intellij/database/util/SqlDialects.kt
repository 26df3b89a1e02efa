/*
 * Hands out one shared dialect per DBMS, created on first request, and a single generic dialect
 * for the unknown DBMS.
 */
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.sql.dialects.SqlLanguageDialect
import java.util.concurrent.ConcurrentHashMap

/** One SQL dialect per DBMS, its id the DBMS name; "GenericSQL" for the rest. */
object SqlDialects {
  private val GENERIC = SqlLanguageDialect("GenericSQL", Dbms.UNKNOWN)
  private val byDbms = ConcurrentHashMap<Dbms, SqlLanguageDialect>()

  @JvmStatic fun forDbms(dbms: Dbms): SqlLanguageDialect =
    if (dbms == Dbms.UNKNOWN) GENERIC else byDbms.computeIfAbsent(dbms) { SqlLanguageDialect(it.name, it) }

  /**
   * An id is accepted only if the DBMS parsed from it carries exactly that name, ignoring case;
   * any other id gives null.
   */
  @JvmStatic fun findDialectById(id: String): SqlLanguageDialect? =
    if (id == GENERIC.id) GENERIC else Dbms.fromString(id).takeIf { it.name.equals(id, true) }?.let { forDbms(it) }

  @JvmStatic fun isGenericDialect(dialect: SqlLanguageDialect?): Boolean = dialect === GENERIC
}
