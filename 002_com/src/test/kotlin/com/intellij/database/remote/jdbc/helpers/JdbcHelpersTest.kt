/*
 * Checks how JdbcNativeUtil picks a JDBC helper from a live connection, from a product name and
 * version, or from a driver and URL, and then calls dialect hooks on several helpers.
 * RecordingDriver is the shared test double: its connect stores the Properties it receives and
 * returns null. A test can therefore call a helper's connect and then read connectedWith to see
 * what the helper added or kept. Each test builds its own helpers and drivers; only the
 * live-connection test needs the TestPg database.
 */
package com.intellij.database.remote.jdbc.helpers

import com.intellij.database.TestPg
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.Types
import java.util.Properties
import java.util.logging.Logger

/** A driver that records the properties it is asked to connect with. */
open class RecordingDriver : Driver {
  /**
   * Each connect overwrites this, so assertions always see the properties of the most recent call
   * only.
   */
  var connectedWith: Properties? = null
  /**
   * Returning null means no Connection is ever produced, so the tests inspect only the recorded
   * properties.
   */
  override fun connect(url: String?, info: Properties?): Connection? { connectedWith = info; return null }
  /**
   * Accepting every URL keeps a URL check from rejecting any connect.
   */
  override fun acceptsURL(url: String?) = true
  override fun getPropertyInfo(url: String?, info: Properties?) = emptyArray<DriverPropertyInfo>()
  override fun getMajorVersion() = 1
  override fun getMinorVersion() = 0
  override fun jdbcCompliant() = false
  override fun getParentLogger(): Logger = Logger.getGlobal()
}

/**
 * Both subclasses add nothing to RecordingDriver and differ from it only by class name; the first
 * one still yields RedisJdbcHelper when detect gets a null URL.
 */
class RedisFakeDriver : RecordingDriver()
class clickhouseFakeDriver : RecordingDriver()

class JdbcHelpersTest {
  @Test
  fun `a live PostgreSQL connection is detected with its version`() {
    // use closes the connection even when an assertion fails.
    TestPg.connect().use { c ->
      val helper = JdbcNativeUtil.detect(c)
      // The helper's toString is the failure message, so a mismatch shows which helper was picked.
      assertTrue(helper is PgJdbcHelper, helper.toString())
      assertEquals("POSTGRES", helper.dbmsName)
      // The expected version is the product version up to its first space, e.g. "15.4 (build)"
      // gives "15.4".
      assertEquals(c.metaData.databaseProductVersion.substringBefore(' '), helper.version)
    }
  }

  @Test
  fun `products and drivers pick their helpers, subclasses first and the generic one last`() {
    // An is-check also passes for subclasses, so this only proves a MysqlJdbcHelper or a subtype;
    // the next check pins the product name MariaDB to MariaJdbcHelper.
    assertTrue(JdbcNativeUtil.detect("MySQL", "10.6.12-MariaDB") is MysqlJdbcHelper)
    assertTrue(JdbcNativeUtil.detect("MariaDB", "10.6.12") is MariaJdbcHelper)
    assertEquals("23.8.2.7", JdbcNativeUtil.detect("ClickHouse", "ClickHouse 23.8.2.7").version)
    assertTrue(JdbcNativeUtil.detect("Apache Cassandra", "4.1") is CassandraJdbcHelper)
    assertTrue(JdbcNativeUtil.detect("Redis", "7.2") is RedisJdbcHelper)
    assertTrue(JdbcNativeUtil.detect("Google BigQuery", "2.0") is BigQueryJdbcHelper)
    // An unknown product name falls through to GenericJdbcHelper.
    assertTrue(JdbcNativeUtil.detect("SomethingElse", "1.2") is GenericJdbcHelper)
    assertTrue(JdbcNativeUtil.detect(org.postgresql.Driver(), "jdbc:postgresql://h/db") is PgJdbcHelper)
    assertTrue(JdbcNativeUtil.detect(RedisFakeDriver(), null) is RedisJdbcHelper)
  }

  @Test
  fun `ClickHouse strips Nullable from type names and sends a session id`() {
    val helper = CHouseJdbcHelper()
    // The FixedString length 16 survives adjustType, while the UInt32 type below has its length
    // reset to -1.
    val type = JdbcHelper.Type().apply { typeName = "Nullable(FixedString)"; length = 16 }
    // adjustType changes the Type in place: the Nullable(...) wrapper leaves typeName and turns
    // into nullable = true.
    helper.adjustType(type)
    assertEquals("FixedString", type.typeName)
    assertTrue(type.nullable)
    assertEquals(16, type.length)
    val other = JdbcHelper.Type().apply { typeName = "UInt32"; length = 10 }
    helper.adjustType(other)
    assertEquals(-1, other.length)
    // A UUID column reported as Types.OTHER is mapped to VARCHAR.
    assertEquals(Types.VARCHAR, helper.fixJdbcType("UUID", null, Types.OTHER))

    val driver = clickhouseFakeDriver()
    // Even with null properties, the driver receives a Properties object with a generated
    // session_id; otherwise the !! below would throw.
    helper.connect(driver, "jdbc:clickhouse://h", null)
    assertTrue(driver.connectedWith!!.getProperty("session_id").startsWith("DataGrip_"))
    val given = Properties().apply { setProperty("session_id", "mine") }
    // A session_id supplied by the caller is kept, not replaced.
    helper.connect(driver, "jdbc:clickhouse://h", given)
    assertEquals("mine", driver.connectedWith!!.getProperty("session_id"))
  }

  @Test
  fun `Cassandra builds CQL literals and wraps UDT values`() {
    // Maps render as {key: value} and lists as [..], and strings get single quotes with an
    // embedded quote doubled; linkedMapOf fixes the key order.
    assertEquals("{'a': [1, 'it''s']}", CassandraJdbcHelper.toValidLiteral(linkedMapOf("a" to listOf(1, "it's"))))
    assertEquals("{}", CassandraJdbcHelper.toValidLiteral(emptySet<Any>()))
    assertFalse(CassandraJdbcHelper.hasCodec("SET"))
    assertTrue(CassandraJdbcHelper.hasCodec("text"))
    // An update count of 0 becomes Statement.SUCCESS_NO_INFO (-2) rather than zero rows.
    assertEquals(java.sql.Statement.SUCCESS_NO_INFO, CassandraJdbcHelper().fixUpdateCount(0))
  }

  @Test
  fun `Redis turns SSL on, verifying the certificate only for VERIFY_CA`() {
    val helper = RedisJdbcHelper()
    val driver = RecordingDriver()
    // SSL_MODE REQUIRE turns ssl on but leaves certificate verification off.
    helper.connect(driver, "jdbc:redis://h", Properties(), mapOf("SSL_MODE" to JdbcSettings.SslMode.REQUIRE))
    assertEquals("true", driver.connectedWith!!.getProperty("ssl"))
    assertEquals("false", driver.connectedWith!!.getProperty("verifyServerCertificate"))
    // A fresh Properties object is passed, so the VERIFY_CA result cannot be left over from the
    // previous call.
    helper.connect(driver, "jdbc:redis://h", Properties(), mapOf("SSL_MODE" to JdbcSettings.SslMode.VERIFY_CA))
    assertEquals("true", driver.connectedWith!!.getProperty("verifyServerCertificate"))
    assertFalse(helper.supportsTransactions())
  }

  @Test
  fun `BigQuery spells out the fields of ARRAY and STRUCT columns`() {
    // REPEATED mode wraps a field's type in ARRAY, and RECORD with nested fields becomes STRUCT,
    // so c nests d.
    val fields = listOf(mapOf("name" to "a", "mode" to "NULLABLE", "type" to "INT64"),
                        mapOf("name" to "b", "mode" to "REPEATED", "type" to "FLOAT"),
                        mapOf("name" to "c", "mode" to "NULLABLE", "type" to "RECORD", "fields" to listOf(mapOf("name" to "d", "mode" to "NULLABLE", "type" to "STRING"))))
    // Column 1 has field metadata and type ARRAY; column 2 has null metadata and type STRUCT.
    val md = com.simba.googlebigquery.jdbc.common.SResultSetMetaData(
      listOf(com.simba.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata(fields), null), listOf("ARRAY", "STRUCT"))
    val helper = BigQueryJdbcHelper()
    // The ARRAY column's fields expand to STRUCT<a INT64, b ARRAY<FLOAT64>, c STRUCT<d STRING>>,
    // with FLOAT spelled FLOAT64.
    assertEquals("ARRAY<STRUCT<a INT64, b ARRAY<FLOAT64>, c STRUCT<d STRING>>>", helper.getColumnTypeName(md, 1))
    // Without field metadata, the bare type name comes back.
    assertEquals("STRUCT", helper.getColumnTypeName(md, 2))
  }
}
