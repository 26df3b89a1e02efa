/*
 * Exercises the DbImplUtilCore helpers on small in-memory Obj trees, hand-built drivers and the
 * shared settings, plus one query round trip against a live PostgreSQL database from TestPg. Each
 * test calls the static helpers directly and checks a worked value, so the tests share no objects.
 * The page-size test changes the global DatabaseSettings and sets the limit flag back to true in
 * finally, so tests run later still see a limited page size.
 */
package com.intellij.database.util

import com.intellij.database.Arg
import com.intellij.database.Dbms
import com.intellij.database.Obj
import com.intellij.database.Routine
import com.intellij.database.TestPg
import com.intellij.database.dataSource.DatabaseConnectionCore
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.model.ObjectKind
import com.intellij.database.remote.jdbc.helpers.PgJdbcHelper
import com.intellij.database.settings.DatabaseSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.regex.PatternSyntaxException

class DbImplUtilCoreTest {
  @Test
  fun `object filter includes and excludes by kind, and kind-less parts match every name`() {
    // Parts are split on ||, and each part is kind:pattern; a leading - after the colon excludes
    // matches. Matching ignores case here, since a.* accepts ABC.
    val c = DbImplUtilCore.buildObjectFilter("table:a.*||table:-ab||view:v1")!!
    assertTrue(c.value(Obj(ObjectKind.TABLE, "ABC")))
    // ab matches both a.* and the exclusion -ab, and the exclusion wins.
    assertFalse(c.value(Obj(ObjectKind.TABLE, "ab")))
    assertFalse(c.value(Obj(ObjectKind.TABLE, "x")))
    assertTrue(c.value(Obj(ObjectKind.VIEW, "v1")))
    assertFalse(c.value(Obj(ObjectKind.VIEW, "v2")))
    // A kind that no part names, such as COLUMN, is not filtered.
    assertTrue(c.value(Obj(ObjectKind.COLUMN, "anything")))

    // A part without a kind prefix applies to every kind: tmp.* lets tmp1 through and rejects t
    // even for a TABLE.
    val plain = DbImplUtilCore.buildObjectFilter("tmp.*")!!
    assertTrue(plain.value(Obj(ObjectKind.COLUMN, "tmp1")))
    assertFalse(plain.value(Obj(ObjectKind.TABLE, "t")))
    // Blank input yields null, no filter at all.
    assertNull(DbImplUtilCore.buildObjectFilter("  "))
    // An invalid regex surfaces as PatternSyntaxException rather than being skipped.
    assertThrows<PatternSyntaxException> { DbImplUtilCore.buildObjectFilter("table:(") }
  }

  @Test
  fun `routine header separates its arguments`() {
    // An empty argument name renders as ?, and the Arg with RETURN direction supplies the result
    // type.
    val f = Routine("f", listOf(Arg("a", "int"), Arg("", "text")), Arg("", "bool", com.intellij.database.model.DasArgument.Direction.RETURN))
    assertEquals("function f(a int, ? text) returns bool", DbImplUtilCore.renderRoutineHeader(f, Dbms.POSTGRES))
    // Only the return keyword changes per DBMS: returns for POSTGRES, return for ORACLE.
    assertEquals("function f(a int, ? text) return bool", DbImplUtilCore.renderRoutineHeader(f, Dbms.ORACLE))
  }

  @Test
  fun `page size comes from the settings, MongoDB from its own properties, and is unlimited when not limited`() {
    assertEquals(DatabaseSettings.getSettings().pageSize, DbImplUtilCore.getPageSize(Dbms.POSTGRES))
    // MONGO ignores the shared setting and yields 20 from its own properties.
    assertEquals(20, DbImplUtilCore.getPageSize(Dbms.MONGO))
    DatabaseSettings.getSettings().isLimitPageSize = false
    try {
      // With limiting off, the result is UNLIMITED_PAGE_SIZE, even for a null Dbms.
      assertEquals(DbImplUtilCore.UNLIMITED_PAGE_SIZE, DbImplUtilCore.getPageSize(null))
    }
    finally {
      DatabaseSettings.getSettings().isLimitPageSize = true
    }
  }

  @Test
  fun `driver guess prefers the Azure driver for an Azure URL and the plain one otherwise`() {
    // The two drivers differ only in id and name, and both match any jdbc:sqlserver: URL, so the
    // choice has to come from the rest of the URL.
    fun driver(id: String, name: String) = object : DatabaseDriver {
      override val id = id
      override val name = name
      override val driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver"
      override val sqlDialect: String? = null
      override val forcedDbms: Dbms? = null
      override val isPredefined = true
      override fun matchesUrl(url: String) = url.startsWith("jdbc:sqlserver:")
    }
    val azure = driver("azure", "Azure SQL")
    val ms = driver("sqlserver", "SQL Server")
    val drivers = listOf<DatabaseDriver>(azure, ms)
    // A database.windows.net host picks the Azure driver. List order does not decide alone,
    // because the plain URL picks the second entry.
    assertEquals(azure, DbImplUtilCore.guessDatabaseDriverByUrl(drivers, "jdbc:sqlserver://x.database.windows.net", null))
    assertEquals(ms, DbImplUtilCore.guessDatabaseDriverByUrl(drivers, "jdbc:sqlserver://localhost", null))
    assertEquals(Dbms.AZURE, DbImplUtilCore.getDbms(azure))
  }

  @Test
  fun `the JDBC helper of a DBMS is the registered one`() {
    assertTrue(DbImplUtilCore.getJdbcHelper(Dbms.POSTGRES) is PgJdbcHelper)
  }

  @Test
  fun `query results are concatenated by rows and columns, nulls skipped`() {
    TestPg.connect().use { c ->
      val conn = DatabaseConnectionCore(Dbms.POSTGRES, c)
      // The second row has a null second column: columns join with a space and rows with a
      // newline, and the null is dropped, giving "a b\nc".
      val text = DbImplUtilCore.concatStringResults(conn, Dbms.POSTGRES, "select 'a', 'b' union all select 'c', null", 0,
                                                    DbImplUtilCore.ConcatenationProps.LINES)
      assertEquals("a b\nc", text)
      // Column x is read into the map under the key v.
      assertEquals(mapOf("v" to 1), DbImplUtilCore.resultRowAsMap(conn, "select 1 as x", "x", "v"))
      assertEquals(3L, DbImplUtilCore.getRowCount(conn, "select count(*) from (values (1), (2), (3)) t"))
    }
  }

  @Test
  fun `LIKE literals escape the wildcards with the DBMS's escape char and double quotes`() {
    // CONTAINS wraps the value in %..%, puts a backslash before % and _, and doubles the quote, so
    // 50%_it's becomes '%50\%\_it''s%'.
    assertEquals("'%50\\%\\_it''s%'", DbImplUtilCore.StringLiteralDecorator.CONTAINS.decorate("50%_it's", Dbms.POSTGRES))
    // PLAIN only quotes the value and doubles the apostrophe; wildcards stay as they are.
    assertEquals("'50%_it''s'", DbImplUtilCore.StringLiteralDecorator.PLAIN.decorate("50%_it's", Dbms.POSTGRES))
  }

  @Test
  fun `the search path is the nearest namespace of the dialect's kind, or its database when schemas are switched by hand`() {
    // A local Obj that is also a DasNamespace, so the schema and the database count as namespaces.
    class Ns(kind: ObjectKind, name: String, vararg children: Obj) : Obj(kind, name, *children), com.intellij.database.model.DasNamespace
    val column = Obj(ObjectKind.COLUMN, "c")
    val schema = Ns(ObjectKind.SCHEMA, "s", Obj(ObjectKind.TABLE, "t", column))
    val db = Ns(ObjectKind.DATABASE, "d", schema)
    val dialect = com.intellij.database.dialects.DatabaseDialectEx(Dbms.POSTGRES, ObjectKind.SCHEMA)
    // From a column, the nearest SCHEMA ancestor is returned, skipping the table.
    assertEquals(schema, DbImplUtilCore.getSearchPathObject(dialect, column))
    val manual = com.intellij.database.dataSource.LocalDataSource("ds", "id").apply { schemaControl = com.intellij.database.dataSource.SchemaControl.MANUAL }
    // MANUAL schema control moves the switch target up to the database d.
    assertEquals(db, DbImplUtilCore.getSearchPathObjectForSwitch(manual, dialect, column))
    assertEquals(ObjectPaths.searchPathOf(schema), SearchPath.of(ObjectPaths.of(schema)!!))
    // The SQLITE overload takes an ObjectPaths path and still resolves to schema s.
    assertEquals("s", DbImplUtilCore.getSearchPathObject(Dbms.SQLITE, ObjectPaths.of(column))!!.name)
  }
}
