// Stand-in for the host (database plug-in core, introspection): called members only. Loads a data
// source's model from the JDBC metadata of its database.
package com.intellij.database.introspection

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.PlainModel
import java.sql.DriverManager
import java.util.Properties

object DataSourceIntrospector {
  /** Reads the database's schemas (system ones aside), tables, views and columns into the data source's model. */
  @JvmStatic
  fun introspect(dataSource: LocalDataSource) {
    val props = Properties()
    dataSource.username?.let { props.setProperty("user", it) }
    dataSource.password?.let { props.setProperty("password", it) }
    DriverManager.getConnection(dataSource.url, props).use { c ->
      val md = c.metaData
      val model = PlainModel(dataSource.dbms)
      val database = model.add(ObjectKind.DATABASE, c.catalog ?: "")
      val schemas = md.schemas.use { rs ->
        generateSequence { if (rs.next()) rs.getString("TABLE_SCHEM") else null }.toList()
      }.filter { !it.startsWith("pg_") && it != "information_schema" }
      for (schemaName in schemas) {
        val schema = model.add(ObjectKind.SCHEMA, schemaName, database)
        val tables = md.getTables(c.catalog, schemaName, "%", arrayOf("TABLE", "VIEW")).use { rs ->
          generateSequence { if (rs.next()) rs.getString("TABLE_NAME") to rs.getString("TABLE_TYPE") else null }.toList()
        }
        for ((tableName, type) in tables) {
          val table = model.add(if (type == "VIEW") ObjectKind.VIEW else ObjectKind.TABLE, tableName, schema)
          md.getColumns(c.catalog, schemaName, tableName, "%").use { rs ->
            while (rs.next()) model.add(ObjectKind.COLUMN, rs.getString("COLUMN_NAME"), table, rs.getString("TYPE_NAME"))
          }
        }
      }
      dataSource.model = model
    }
  }
}
