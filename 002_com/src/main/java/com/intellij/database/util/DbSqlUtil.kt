package com.intellij.database.util

import com.intellij.database.model.DasObject

object DbSqlUtil {
  /** Whether the object's name was written quoted, so it keeps its case. */
  @JvmStatic fun isQuoted(obj: DasObject): Boolean = obj.isQuoted
}
