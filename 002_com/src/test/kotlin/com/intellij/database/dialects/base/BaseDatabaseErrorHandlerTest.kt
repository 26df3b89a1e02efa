/*
 * Checks the default error handling of BaseDatabaseErrorHandler. It covers how a throwable becomes
 * display text, which Fix entries are offered and what applying them changes in a data source. It
 * also covers how a position named in an error message maps to an offset in the query. explain
 * gathers the offered entries from the callback next to the returned text. Tests that use real
 * driver errors rely on the PostgreSQL server from TestPg.
 */
package com.intellij.database.dialects.base

import com.intellij.database.TestPg
import com.intellij.database.dataSource.DatabaseDriverImpl
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dialects.DatabaseErrorHandler.Fix
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.util.ExceptionUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.SocketException
import java.sql.DriverManager
import java.sql.SQLException

class BaseDatabaseErrorHandlerTest {
  /** A dialect's handler that keeps every default. */
  private class Handler : BaseDatabaseErrorHandler() {
    /**
     * This exposes the protected offset lookup. The default language is a bare Language without a
     * SQL lexer, unlike the PostgreSQL language passed in the last assertion.
     */
    fun offset(pattern: String, near: Int, line: Int, column: Int, message: String, query: String, language: Language = object : Language("NoParser") {}) =
      getOffsetFromMessageImpl(pattern, near, line, column, message, query, byTokenFinder(language, Project("p", null), 3))
  }

  private val handler = Handler()

  private fun explain(ds: LocalDataSource?, e: Throwable): Pair<String, List<Fix>> {
    val fixes = mutableListOf<Fix>()
    // The root cause is computed here and passed separately from the throwable itself.
    return handler.getErrorMessage(ds, e, ExceptionUtil.getRootCause(e)) { fixes += it } to fixes
  }

  @Test
  fun `a driver's SQL error is shown with its SQL state`() {
    // Connecting first makes the test skip when no server listens, instead of failing on a
    // connection error that was not the one intended.
    TestPg.connect().close()
    val e = runCatching { DriverManager.getConnection(TestPg.url + "_missing_db", "postgres", "") }.exceptionOrNull()
    val (text, fixes) = explain(null, e as SQLException)
    // 3D000 is the SQLSTATE for an invalid catalog name; the missing database's name is the URL's
    // database with the suffix appended.
    assertTrue(text.startsWith("[3D000] "), text)
    assertTrue(text.contains("postgres_missing_db"), text)
    assertTrue(fixes.isEmpty())
  }

  @Test
  fun `a refused connection shows the driver's text once, then its cause's`() {
    val e = runCatching { DriverManager.getConnection("jdbc:postgresql://127.0.0.1:1/x", "postgres", "") }.exceptionOrNull() as SQLException
    val (text, _) = explain(null, e)
    // The expected text is the bracketed SQL state with the trimmed driver message, then a newline
    // and the root cause's message, each appearing once.
    assertEquals("[08001] ${e.message!!.trim()}\n${ExceptionUtil.getRootCause(e).message}", text)
  }

  @Test
  fun `a missing driver class offers to download the driver files`() {
    val driver = DatabaseDriverImpl("pg", "PostgreSQL").apply { artifacts += DatabaseDriverImpl.createArtifactRef("PostgreSQL", "42", "stable") }
    val ds = LocalDataSource("db", "id").apply { databaseDriver = driver }
    // A missing driver class on a data source whose driver has artifacts yields one entry, and
    // applying it marks the artifact as downloaded.
    val (text, fixes) = explain(ds, ClassNotFoundException("org.postgresql.Driver"))
    assertTrue(text.contains("org.postgresql.Driver") && text.contains("DataSourceConfigurable.drivers.not.downloaded"), text)
    assertEquals("DataSourceConfigurable.download.driver", fixes.single().getName())
    fixes.single().apply(null)
    assertTrue(driver.artifacts.single().isDownloaded)
  }

  @Test
  fun `IPv4 and TLS errors offer to edit the data source's VM options`() {
    val ds = LocalDataSource("db", "id").apply { vmOptions = "-Xmx1g -Djava.net.preferIPv4Stack=true" }
    // Applying the single IPv4 entry removes only the preferIPv4Stack option and keeps -Xmx1g.
    explain(ds, SocketException("Protocol family unavailable")).second.single().apply(null)
    assertEquals("-Xmx1g", ds.vmOptions)

    ds.vmOptions = "-Djdk.tls.disabledAlgorithms=\"SSLv3, TLSv1, RC4\""
    val (text, fixes) = explain(ds, java.io.IOException("javax.net.ssl.SSLHandshakeException: No appropriate protocol (protocol is disabled)"))
    assertTrue(text.contains("SSLv3, TLSv1, RC4"), text)
    // Two entries are offered: one to edit the list and one to enable TLSv1 from it. Applying the
    // second removes TLSv1, and the whole option is written back in quotes.
    assertEquals(listOf("edit.disabled.algorithms", "enable.0 [TLSv1]"), fixes.map { it.getName() })
    fixes[1].apply(null)
    assertEquals("\"-Djdk.tls.disabledAlgorithms=SSLv3, RC4\"", ds.vmOptions)
  }

  @Test
  fun `error positions map to query offsets by line and column, or by the text near them`() {
    val query = "select 1\nfrom tab where x"
    assertEquals(11, handler.offset("line (\\d+), column (\\d+)", 0, 1, 2, "error at line 2, column 3", query))
    assertEquals(18, handler.offset("line (\\d+) near \"(\\w+)\"", 2, 1, 0, "error at line 2 near \"WHERE\"", query))
    // The SQL dialect's lexer finds the whole token, not the name it begins.
    assertEquals(17, handler.offset("near \"(\\w+)\"", 1, 0, 0, "near \"tab\"", "select tabx from tab",
                                    com.intellij.database.util.DbSqlUtil.getLanguage(com.intellij.database.Dbms.POSTGRES)))
  }
}
