/*
 * Runs the DatabaseView.FullTextSearch action end to end against PostgreSQL. setUp creates schemas
 * fts and ftsidx plus a second database ftsother, introspects two data sources over them and
 * registers both with the project. search stores the options, answers the dialog with OK in
 * advance and runs the action on one data source through a DataContext. It then reads the usage
 * view as sorted "table (count)" lines. The PER_CLASS lifecycle lets the non-static BeforeAll and
 * AfterAll run once, so all tests share this data and the project.
 */
package com.intellij.database.fulltextsearch

import com.intellij.database.Dbms
import com.intellij.database.TestPg
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.fulltextsearch.FullTextSearchOptions.Location
import com.intellij.database.fulltextsearch.FullTextSearchOptions.SearchScope
import com.intellij.database.introspection.DataSourceIntrospector
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.PlainModel
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.psi.DbDataSourceImpl
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.TreePattern
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.usages.UsageViewManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Path
import java.sql.DriverManager

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FullTextSearchTest {
  /**
   * Under PER_CLASS this runs once; the directory holds both the project and its config path.
   */
  private val dir: Path = java.nio.file.Files.createTempDirectory("fts")
  private lateinit var project: Project
  private lateinit var dataSource: DbDataSourceImpl
  private lateinit var twoDatabases: DbDataSourceImpl

  @BeforeAll
  fun setUp() {
    TestPg.connect().use { c ->
      c.createStatement().execute("""
        DROP SCHEMA IF EXISTS fts CASCADE; CREATE SCHEMA fts;
        CREATE TABLE fts.books (id int, title text, note varchar(40), tags text[], pause interval);
        INSERT INTO fts.books VALUES (1, 'Green Tea', 'x'), (2, 'coffee', 'tea time'), (42, 'Water', '50% off'), (4, 'milk', NULL);
        CREATE TABLE fts.tags (code text);
        INSERT INTO fts.tags VALUES ('teapot'), ('it''s');
        CREATE TABLE fts.nums (n int);
        INSERT INTO fts.nums VALUES (7);
        DROP SCHEMA IF EXISTS ftsidx CASCADE; CREATE SCHEMA ftsidx;
        CREATE TABLE ftsidx.reviews (body text);
        CREATE INDEX ON ftsidx.reviews USING gin (to_tsvector('english', body));
        INSERT INTO ftsidx.reviews VALUES ('Good tea here'), ('Tearoom closed');
      """.trimIndent())
      // PostgreSQL refuses CREATE DATABASE inside the implicit transaction of a multi-statement
      // string, so each database statement is sent on its own.
      c.createStatement().execute("DROP DATABASE IF EXISTS ftsother")
      c.createStatement().execute("CREATE DATABASE ftsother")
    }
    // The menu table must be created on a connection to ftsother, so the database name in the URL
    // is swapped.
    DriverManager.getConnection(TestPg.url.replace("/postgres", "/ftsother"), "postgres", "").use {
      it.createStatement().execute("CREATE TABLE menu (dish text); INSERT INTO menu VALUES ('Green tea'), ('Coffee')")
    }
    // The config path is set before the project opens and is cleared again in tearDown.
    System.setProperty("host.config.path", dir.resolve("config").toString())
    project = Host.openProject(dir.toString())
    val local = LocalDataSource("pg", "pg-fts").apply {
      dbms = Dbms.POSTGRES
      url = TestPg.url
      username = "postgres"
      // The scope pairs a database with a schema; null as the database selects schema fts in the
      // connection's own database.
      introspectionScope = TreePattern(setOf(null to "fts"), emptySet())
    }
    DataSourceIntrospector.introspect(local)
    DataSourceManager.byDataSource(project, LocalDataSource::class.java)!!.dataSources += local
    dataSource = DbDataSourceImpl(project, local)
    DbPsiFacade.getInstance(project).dataSources += dataSource
    // A second data source whose model holds a second database too, and a full-text index.
    val two = LocalDataSource("two", "pg-two").apply {
      dbms = Dbms.POSTGRES
      url = TestPg.url
      username = "postgres"
      // This scope takes ftsidx from the default database and public from ftsother.
      introspectionScope = TreePattern(setOf(null to "ftsidx", "ftsother" to "public"), emptySet())
    }
    DataSourceIntrospector.introspect(two)
    (two.model as PlainModel).apply { add(ObjectKind.COLUMN, "dish", add(ObjectKind.TABLE, "menu", add(ObjectKind.SCHEMA, "public", add(ObjectKind.DATABASE, "ftsother")))) }
    DataSourceManager.byDataSource(project, LocalDataSource::class.java)!!.dataSources += two
    twoDatabases = DbDataSourceImpl(project, two)
    DbPsiFacade.getInstance(project).dataSources += twoDatabases
  }

  @AfterAll
  fun tearDown() {
    // The check is needed because setUp may stop before assigning project, for example when the
    // server check skips the class.
    if (::project.isInitialized) Host.closeProject(project)
    System.clearProperty("host.config.path")
    DialogWrapper.answer = null
  }

  /** Runs the registered action on the data source with the options stored, and OK in the dialog. */
  private fun search(text: String, scope: SearchScope = SearchScope.TEXT_COLUMNS, location: Location = Location.CONTAINS,
                     matchCase: Boolean = false, maxRows: Int = 10, target: DbDataSourceImpl = dataSource): List<String> {
    // The stored options are what the action's dialog starts from, and the preset OK answer
    // accepts them as they are.
    FullTextSearchOptionsStorage.store(FullTextSearchOptions(emptyList(), text, matchCase, scope, location, maxRows))
    DialogWrapper.answer = DialogWrapper.OK_EXIT_CODE
    // The context answers only the project and the target as the selected PSI elements, and
    // returns null for any other key.
    val context = DataContext { id ->
      when (id) {
        "project" -> project
        LangDataKeys.PSI_ELEMENT_ARRAY.name -> arrayOf(target)
        else -> null
      }
    }
    assertTrue(Host.runAction(ActionManager.getInstance().getAction("DatabaseView.FullTextSearch")!!, context))
    // Sorting makes the comparison independent of the order in which tables finish.
    return UsageViewManager.getInstance(project).selectedUsageView!!.usages.map { it.getPlainText() }.sorted()
  }

  @Test
  fun `search finds the matching tables and a usage opens its rows`() {
    // A case-insensitive "TEA" matches books rows 1 ('Green Tea') and 2 ('tea time') and tags
    // 'teapot'. The nums table has no text column.
    assertEquals(listOf("books (2)", "tags (1)"), search("TEA"))

    val usage = UsageViewManager.getInstance(project).selectedUsageView!!.usages.first { it.getPlainText().startsWith("books") }
    usage.navigate(true)
    // Access to the shared event list is synchronized, and the last "table data opened" event is
    // the one this navigate produced.
    val opened = synchronized(HostLog.events) { HostLog.events.last { it.startsWith("table data opened: ") } }
    assertTrue(opened.startsWith("table data opened: books where ")) { opened }
    TestPg.connect().use { c ->
      c.createStatement().executeQuery("SELECT id FROM fts.books WHERE " + opened.substringAfter(" where ") + " ORDER BY id").use { rs ->
        assertEquals(listOf(1, 2), generateSequence { if (rs.next()) rs.getInt(1) else null }.toList())
      }
    }
  }

  @Test
  fun `options decide the predicates`() {
    // With starts-with, only 'tea time' and 'teapot' qualify; 'Green Tea' has tea inside it, not
    // at the start.
    assertEquals(listOf("books (1)", "tags (1)"), search("tea", location = Location.STARTS_WITH))
    // Matching case leaves only 'Green Tea'.
    assertEquals(listOf("books (1)"), search("Tea", matchCase = true))
    // The pattern matches "en T" in 'Green Tea' and, case-insensitively, "ea t" in 'tea time',
    // hence 2.
    assertEquals(listOf("books (2)"), search("%e_ T%", location = Location.LIKE_PATTERN))
    // In contains mode "_" is taken literally, and no value holds an underscore.
    assertEquals(emptyList<String>(), search("_"))
    // The quote is escaped, so the search matches tags' value it's.
    assertEquals(listOf("tags (1)"), search("it's"))
    // Numeric scope compares number columns only: books id 42 matches, while nums holds only 7.
    assertEquals(listOf("books (1)"), search("42", scope = SearchScope.NUMERIC_COLUMNS))
    // With a row limit of 1, a count is written as "1+" once the limit is hit. Tags has just
    // 'teapot' containing "e" and is still shown as "1+".
    assertEquals(listOf("books (1+)", "tags (1+)"), search("e", maxRows = 1))
  }

  @Test
  fun `each database is searched on a connection to it, and full-text indexes by their own predicate`() {
    // Menu in ftsother matches 'Green tea', and reviews matches both 'Good tea here' and 'Tearoom
    // closed'.
    assertEquals(listOf("menu (1)", "reviews (2)"), search("tea", target = twoDatabases))
    // The indexed scope uses the full-text predicate, which matches the word tea in 'Good tea
    // here' but not 'Tearoom'.
    assertEquals(listOf("reviews (1)"), search("tea", scope = SearchScope.INDEXED_COLUMNS, target = twoDatabases))
  }

  @Test
  fun `SQL preview shows the statements of the first tables`() {
    val options = FullTextSearchOptions(listOf(dataSource), "it's", false, SearchScope.TEXT_COLUMNS, Location.CONTAINS, 5)
    // This previews the first table only. The header and footer comments give the count, the quote
    // is doubled inside LIKE, and LIMIT comes from maxRows 5.
    val sql = getQueryForFirstNElements(dataSource, 1, options)
    assertTrue(sql.startsWith("-- first 1 statements are shown\n\nSELECT *\nFROM \"fts\".\"books\"\nWHERE (lower(\"title\") LIKE lower('%it''s%'))")) { sql }
    assertTrue(sql.endsWith("LIMIT 5;\n\n-- first 1 statements are shown")) { sql }
    // With room for 10 there are two statements, books and tags, since nums has no text column;
    // counting semicolons through the split gives 2.
    assertEquals(2, getQueryForFirstNElements(dataSource, 10, options).split(";").size - 1)

    val mysql = LocalDataSource("my", "my").apply {
      dbms = Dbms.MYSQL
      // This data source has no server behind it, only a hand-built MySQL model; the preview
      // quotes identifiers with backticks as `shop`.`products`.
      model = PlainModel(Dbms.MYSQL).apply { add(ObjectKind.COLUMN, "name", add(ObjectKind.TABLE, "products", add(ObjectKind.SCHEMA, "shop", add(ObjectKind.DATABASE, "")))) }
    }
    assertTrue(getQueryForFirstNElements(DbDataSourceImpl(project, mysql), 1, options).contains("FROM `shop`.`products`\nWHERE (lower(`name`)"))
  }
}
