package com.intellij.database.fulltextsearch

import com.intellij.database.Dbms
import com.intellij.database.TestPg
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.fulltextsearch.FullTextSearchOptions.Location
import com.intellij.database.fulltextsearch.FullTextSearchOptions.SearchScope
import com.intellij.database.introspection.DataSourceIntrospector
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

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FullTextSearchTest {
  private val dir: Path = java.nio.file.Files.createTempDirectory("fts")
  private lateinit var project: Project
  private lateinit var dataSource: DbDataSourceImpl

  @BeforeAll
  fun setUp() {
    TestPg.connect().use { c ->
      c.createStatement().execute("""
        DROP SCHEMA IF EXISTS fts CASCADE; CREATE SCHEMA fts;
        CREATE TABLE fts.books (id int, title text, note varchar(40));
        INSERT INTO fts.books VALUES (1, 'Green Tea', 'x'), (2, 'coffee', 'tea time'), (42, 'Water', '50% off'), (4, 'milk', NULL);
        CREATE TABLE fts.tags (code text);
        INSERT INTO fts.tags VALUES ('teapot'), ('it''s');
        CREATE TABLE fts.nums (n int);
        INSERT INTO fts.nums VALUES (7);
      """.trimIndent())
    }
    System.setProperty("host.config.path", dir.resolve("config").toString())
    project = Host.openProject(dir.toString())
    val local = LocalDataSource("pg", "pg-fts").apply {
      dbms = Dbms.POSTGRES
      url = TestPg.url
      username = "postgres"
      introspectionScope = TreePattern(setOf(null to "fts"), emptySet())
    }
    DataSourceIntrospector.introspect(local)
    DataSourceManager.byDataSource(project, LocalDataSource::class.java)!!.dataSources += local
    dataSource = DbDataSourceImpl(project, local)
    DbPsiFacade.getInstance(project).dataSources += dataSource
  }

  @AfterAll
  fun tearDown() {
    if (::project.isInitialized) Host.closeProject(project)
    System.clearProperty("host.config.path")
    DialogWrapper.answer = null
  }

  /** Runs the registered action on the data source with the options stored, and OK in the dialog. */
  private fun search(text: String, scope: SearchScope = SearchScope.TEXT_COLUMNS, location: Location = Location.CONTAINS,
                     matchCase: Boolean = false, maxRows: Int = 10): List<String> {
    FullTextSearchOptionsStorage.store(FullTextSearchOptions(emptyList(), text, matchCase, scope, location, maxRows))
    DialogWrapper.answer = DialogWrapper.OK_EXIT_CODE
    val context = DataContext { id ->
      when (id) {
        "project" -> project
        LangDataKeys.PSI_ELEMENT_ARRAY.name -> arrayOf(dataSource)
        else -> null
      }
    }
    assertTrue(Host.runAction(ActionManager.getInstance().getAction("DatabaseView.FullTextSearch")!!, context))
    return UsageViewManager.getInstance(project).selectedUsageView!!.usages.map { it.getPlainText() }.sorted()
  }

  @Test
  fun `search finds the matching tables and a usage opens its rows`() {
    assertEquals(listOf("books (2)", "tags (1)"), search("TEA"))

    val usage = UsageViewManager.getInstance(project).selectedUsageView!!.usages.first { it.getPlainText().startsWith("books") }
    usage.navigate(true)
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
    assertEquals(listOf("books (1)", "tags (1)"), search("tea", location = Location.STARTS_WITH))
    assertEquals(listOf("books (1)"), search("Tea", matchCase = true))
    assertEquals(listOf("books (2)"), search("%e_ T%", location = Location.LIKE_PATTERN))
    assertEquals(emptyList<String>(), search("_"))
    assertEquals(listOf("tags (1)"), search("it's"))
    assertEquals(listOf("books (1)"), search("42", scope = SearchScope.NUMERIC_COLUMNS))
    assertEquals(listOf("books (1+)", "tags (1+)"), search("e", maxRows = 1))
  }

  @Test
  fun `SQL preview shows the statements of the first tables`() {
    val options = FullTextSearchOptions(listOf(dataSource), "it's", false, SearchScope.TEXT_COLUMNS, Location.CONTAINS, 5)
    val sql = getQueryForFirstNElements(dataSource, 1, options)
    assertTrue(sql.startsWith("-- first 1 statements are shown\n\nSELECT *\nFROM \"fts\".\"books\"\nWHERE (lower(\"title\") LIKE lower('%it''s%'))")) { sql }
    assertTrue(sql.endsWith("LIMIT 5;\n\n-- first 1 statements are shown")) { sql }
    assertEquals(2, getQueryForFirstNElements(dataSource, 10, options).split(";").size - 1)
  }
}
