/*
 * Extension helpers over the Postgres and Greenplum model turn stored object ids into model
 * elements and decide whether routine and sequence settings differ from their defaults. Ancestor,
 * successor and trigger-routine lookups resolve ids through the element's schema. Routine and
 * database-level table lookups fall back to the database's other schemas. Cost and row values are
 * printed as whole numbers or "infinity".
 */
@file:JvmName("PgModelFun")

package com.intellij.database.dialects.postgres.model

import com.intellij.database.dialects.postgresbase.model.PgBaseDatabase
import com.intellij.database.dialects.postgresbase.model.PgBaseSchema
import com.intellij.database.dialects.postgresbase.model.PgBaseTable
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseRoutine
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseSchema
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseSequence
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTable
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTableColumn
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTrigger
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.util.DasUtil

val PgGPlumBaseTable.ancestors: List<PgGPlumBaseTable>
  get() {
    val ancestorIds = ancestorIds
    if (ancestorIds.isEmpty()) return emptyList()

    val schema = getSchema() ?: return emptyList()
    // Ids with no matching table are dropped by filterIsInstance, so the list may be shorter than
    // ancestorIds; the remaining tables keep the order of ancestorIds.
    return ancestorIds.map { id -> schema.findTableByObjectId(id) }.filterIsInstance<PgGPlumBaseTable>()
  }

val PgTable.ancestors: List<PgTable>
  get() = ((this as PgGPlumBaseTable).ancestors).filterIsInstance<PgTable>()

val PgGPlumBaseTable.successors: Set<PgGPlumBaseTable>
  get() {
    val successorIds = successorIds
    if (successorIds.isEmpty()) return emptySet()

    val schema = getSchema() ?: return emptySet()
    // Collected into a set, so repeated ids yield one table each.
    return successorIds.map { id -> schema.findTableByObjectId(id) }.filterIsInstance<PgGPlumBaseTable>().toSet()
  }

val PgGPlumBaseTrigger.callRoutine: PgGPlumBaseRoutine?
  get() {
    val id = callRoutineId
    // An id of 0 means no routine, and no search is made.
    if (id == 0L) return null
    val schema = getSchema() ?: return null
    // The trigger's own schema is searched first; if the routine is not there, every other schema
    // of the database is tried and the first hit wins. Without a database, only the own schema is
    // searched.
    var routine = schema.routines.getByObjectId(id)
    if (routine == null) {
      val database = schema.getDatabase()
      if (database == null) return routine
      for (s in database.schemas) {
        if (s === schema) continue
        routine = s.routines.getByObjectId(id)
        if (routine != null) break
      }
    }
    return routine
  }

val PgGPlumBaseTrigger.callRoutineName: String?
  get() = callRoutine?.name

fun PgBaseDatabase.findTableByObjectId(id: Long, preferredSchema: PgBaseSchema? = null): PgBaseTable? {
  var table: PgBaseTable? = null
  if (preferredSchema != null) table = preferredSchema.findTableByObjectId(id)
  if (table == null) {
    // The preferred schema is skipped because it was already searched; the first non-null table
    // from the remaining schemas is returned, or null if none has the id.
    table = schemas.jbi().filter { s -> s != preferredSchema }.transform { s -> s.findTableByObjectId(id) }
      .filter { it != null }.first()
  }
  return table
}

fun PgSchema.findTableByObjectId(id: Long): PgTable? {
  // Local tables are checked before foreign tables, so a local table wins when both share an id.
  val byObjectId = tables.getByObjectId(id) as PgLocalTable?
  return if (byObjectId != null) byObjectId else foreignTables.getByObjectId(id)
}

fun PgBaseSchema.findTableByObjectId(id: Long): PgBaseTable? {
  // PgSchema also searches its foreign tables; other schema kinds search only their tables.
  return if (this is PgSchema) this.findTableByObjectId(id) else tables.getByObjectId(id)
}

// The default cost is 1 for C functions and 100 for all other languages
val PgGPlumBaseRoutine.isCostDefined: Boolean
  get() = cost != 0f && (if (languageName.equals("c", ignoreCase = true)) cost != 1f else cost != 100f)

fun PgGPlumBaseRoutine.costAsString(): String = floatToString(cost)

// 1000 rows is the default estimate
val PgRoutine.isRowsDefined: Boolean
  get() = rows != 0f && rows != 1000f

fun PgRoutine.rowsAsString(): String = floatToString(rows)

fun PgGPlumBaseSequence.hasDefaultType(): Boolean {
  val col = getColumn()
  // An identity column counts as default whatever its dataType; for other columns, a missing type
  // or "BIGINT" in any case also counts.
  return col is PgLocalTableColumn && col.isIdentityColumn || dataType == null || dataType.equals("bigint", ignoreCase = true)
}

fun PgGPlumBaseSequence.hasDefaultCacheSize(): Boolean {
  val cacheSize = cacheSize
  // Only 0 and 1 count as default; for example, 2 or -1 does not.
  return 0 <= cacheSize && 1 >= cacheSize
}

fun PgGPlumBaseTableColumn.getSchemaOfDataType(): PgGPlumBaseSchema? {
  val type = dataType
  // With a qualified type, the schema is matched by name under the element's casing provider. It
  // is returned only if it is a PgGPlumBaseSchema, otherwise null. An unqualified type yields the
  // column's own schema.
  if (type.schemaName != null) {
    val schemaName = type.schemaName
    val cp = BasicElement.getCasingProvider(this) ?: DasUtil.NO_CASING_PROVIDER
    val nameCondition = DasUtil.byName(schemaName, cp)
    val database = database
    var schema = if (database == null) null
    else {
      val schemas = database.schemas
      if (schemas == null) null
      else {
        schemas.find { nameCondition.value(it) }
      }
    }
    if (schema !is PgGPlumBaseSchema) schema = null
    return schema
  }
  return schema
}

/**
 * toLong truncates toward zero, so 2.9 prints "2". Both positive and negative infinity print
 * "infinity".
 */
private fun floatToString(f: Float): String = if (java.lang.Float.isInfinite(f)) "infinity" else java.lang.Long.toString(f.toLong())
