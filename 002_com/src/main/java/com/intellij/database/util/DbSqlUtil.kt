package com.intellij.database.util

import com.intellij.database.model.DasObject

object DbSqlUtil {
  /** Whether the object's name was written quoted, so it keeps its case. */
  @JvmStatic fun isQuoted(obj: DasObject): Boolean = obj.isQuoted

  /** The SQL language of a DBMS: its dialect. */
  @JvmStatic fun getLanguage(dbms: com.intellij.database.Dbms): com.intellij.lang.Language = DbSqlUtilCore.getSqlDialect(dbms)
}
