// Stand-in for the host (database plug-in core, introspection): called members only. Loads a data
// source's model from the JDBC metadata of its database (for PostgreSQL, its full-text indexes from the catalog).
package com.intellij.database.introspection

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.PlainModel
import java.sql.DriverManager
import java.util.Properties

object DataSourceIntrospector {
  /**
   * Reads the database's schemas (system ones aside), tables, views and columns into the data source's model,
   * and for PostgreSQL the full-text indexes (those of tsvectors) with the columns they cover.
   */
  @JvmStatic
  fun introspect(dataSource: LocalDataSource) {
    val props = Properties()
    dataSource.username?.let { props.setProperty("user", it) }
    dataSource.password?.let { props.setProperty("password", it) }
    DriverManager.getConnection(dataSource.url, props).use { c ->
      val md = c.metaData
      val model = PlainModel(dataSource.dbms)
      val database = model.add(ObjectKind.DATABASE, c.catalog ?: "")
      val byName = HashMap<Pair<String, String>, com.intellij.database.model.basic.PlainElement>()
      val schemas = md.schemas.use { rs ->
        generateSequence { if (rs.next()) rs.getString("TABLE_SCHEM") else null }.toList()
      }.filter { !it.startsWith("pg_") && it != "information_schema" }
      for (schemaName in schemas) {
        val schema = model.add(ObjectKind.SCHEMA, schemaName, database)
        val tables = md.getTables(c.catalog, schemaName, "%", arrayOf("TABLE", "VIEW")).use { rs ->
          generateSequence { if (rs.next()) rs.getString("TABLE_NAME") to rs.getString("TABLE_TYPE") else null }.toList()
        }
        for ((tableName, type) in tables) {
          val table = model.add(if (type == "VIEW") ObjectKind.VIEW else ObjectKind.TABLE, tableName, schema).also { byName[schemaName to tableName] = it }
          md.getColumns(c.catalog, schemaName, tableName, "%").use { rs ->
            while (rs.next()) model.add(ObjectKind.COLUMN, rs.getString("COLUMN_NAME"), table, rs.getString("TYPE_NAME"))
          }
        }
      }
      if (dataSource.dbms.isPostgres) c.createStatement().use { st ->
        st.executeQuery(FULL_TEXT_INDEXES).use { rs ->
          generateSequence { if (rs.next()) listOf(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)) else null }.toList()
        }.groupBy { it.take(3) }.forEach { (index, rows) ->
          byName[index[0] to index[1]]?.let { model.addIndex(it, index[2], rows.map { r -> r[3] }, true) }
        }
      }
      dataSource.model = model
    }
  }

  /** Schema, table, index and column of each column that an index of tsvectors covers (in an expression or itself). */
  private const val FULL_TEXT_INDEXES = """
    SELECT n.nspname, t.relname, i.relname, a.attname
    FROM pg_index x
    JOIN pg_class i ON i.oid = x.indexrelid
    JOIN pg_class t ON t.oid = x.indrelid
    JOIN pg_namespace n ON n.oid = t.relnamespace
    JOIN pg_depend d ON d.classid = 'pg_class'::regclass AND d.objid = x.indexrelid
                    AND d.refclassid = 'pg_class'::regclass AND d.refobjid = x.indrelid AND d.refobjsubid > 0
    JOIN pg_attribute a ON a.attrelid = x.indrelid AND a.attnum = d.refobjsubid
    WHERE EXISTS (SELECT 1 FROM pg_opclass oc WHERE oc.oid = ANY (x.indclass) AND oc.opcintype = 'tsvector'::regtype)
    ORDER BY 1, 2, 3, a.attnum"""
}
