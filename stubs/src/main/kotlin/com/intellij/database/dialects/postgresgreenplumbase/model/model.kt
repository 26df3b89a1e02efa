// Stand-in for the host (database plug-in core, model of PostgreSQL and Greenplum): called members only.
package com.intellij.database.dialects.postgresgreenplumbase.model

import com.intellij.database.dialects.postgresbase.model.PgBaseDatabase
import com.intellij.database.dialects.postgresbase.model.PgBaseSchema
import com.intellij.database.dialects.postgresbase.model.PgBaseTable
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.families.Family

interface PgGPlumBaseDatabase : PgBaseDatabase {
  override val schemas: Family<out PgGPlumBaseSchema>
}

interface PgGPlumBaseSchema : PgBaseSchema {
  val routines: Family<out PgGPlumBaseRoutine>
  fun getDatabase(): PgGPlumBaseDatabase?
}

interface PgGPlumBaseTable : PgBaseTable {
  val ancestorIds: List<Long>
  val successorIds: List<Long>
  fun getSchema(): PgGPlumBaseSchema?
}

interface PgGPlumBaseTrigger : BasicElement {
  val callRoutineId: Long
  fun getSchema(): PgGPlumBaseSchema?
}

interface PgGPlumBaseRoutine : BasicElement {
  val cost: Float
  val languageName: String?
}

interface PgGPlumBaseSequence : BasicElement {
  val dataType: String?
  val cacheSize: Long
  fun getColumn(): BasicElement?
}

/** A column's type as written: its name and the schema that defines it, if any. */
interface PgGPlumBaseDataType {
  val schemaName: String?
}

interface PgGPlumBaseTableColumn : BasicElement {
  val dataType: PgGPlumBaseDataType
  val database: PgGPlumBaseDatabase?
  val schema: PgGPlumBaseSchema?
}
