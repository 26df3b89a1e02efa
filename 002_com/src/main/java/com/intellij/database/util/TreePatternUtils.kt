package com.intellij.database.util

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.ObjectName
import com.intellij.database.model.basic.BasicNamespace

/** Builds introspection scopes of (database, schema) name pairs. */
object TreePatternUtils {
  /** The scope of one namespace: its database, or its schema in its database. */
  @JvmStatic fun create(path: ObjectPath?): TreePattern {
    if (path == null) return TreePattern.EMPTY
    val db = path.findParent(ObjectKind.DATABASE, false)?.name
    val sc = path.findParent(ObjectKind.SCHEMA, false)?.name
    return TreePattern(setOf(db to sc), emptySet())
  }

  @JvmStatic fun union(patterns: Iterable<TreePattern>): TreePattern = patterns.fold(TreePattern.EMPTY) { a, b -> union(a, b) }

  /** What either includes; what [b] includes is no longer excluded. */
  @JvmStatic fun union(a: TreePattern, b: TreePattern): TreePattern =
    TreePattern(a.included + b.included, a.excluded - b.included + b.excluded)

  /** What [a] includes, less what [b] includes: a database with no schema takes its schemas along. */
  @JvmStatic fun minus(a: TreePattern, b: TreePattern): TreePattern =
    TreePattern(a.included.filterTo(LinkedHashSet()) { p ->
      b.included.none { (db, sc) -> db.equals(p.first, true) && (sc == null || sc.equals(p.second, true)) }
    }, a.excluded + b.included)

  @JvmStatic fun nameOf(namespace: BasicNamespace?): ObjectName? =
    namespace?.let { ObjectName.create(it.name, DbSqlUtil.isQuoted(it)) }
}
