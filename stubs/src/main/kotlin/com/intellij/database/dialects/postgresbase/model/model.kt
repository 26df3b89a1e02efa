// Stand-in for the host (database plug-in core, model of PostgreSQL-like databases): called members only.
package com.intellij.database.dialects.postgresbase.model

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.families.Family

interface PgBaseDatabase : BasicDatabase {
  override val schemas: Family<out PgBaseSchema>
}

interface PgBaseSchema : BasicSchema {
  val tables: Family<out PgBaseTable>
}

interface PgBaseTable : BasicTableOrView
