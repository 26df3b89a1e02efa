package com.intellij.database.dialects.postgres.model

import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseRoutine
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseSchema
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTable
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTableColumn
import com.intellij.database.model.families.Family

/** A PostgreSQL schema: its plain and its foreign tables. */
interface PgSchema : PgGPlumBaseSchema {
  val foreignTables: Family<out PgTable>
}

interface PgTable : PgGPlumBaseTable
interface PgLocalTable : PgTable

/** A PostgreSQL routine with its estimated result rows. */
interface PgRoutine : PgGPlumBaseRoutine {
  val rows: Float
}

interface PgLocalTableColumn : PgGPlumBaseTableColumn {
  val isIdentityColumn: Boolean
}
