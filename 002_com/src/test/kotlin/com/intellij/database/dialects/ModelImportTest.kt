/*
 * Checks how dialect argument objects import their properties, and how the JDBC metadata wrapper
 * lists routines, tables and columns. Import runs on a dynamic proxy of the argument interface:
 * default methods such as importProperties run for real, and each setter records its value under
 * the property name. The recorded map therefore shows exactly what an import sets. The metadata
 * tests need the PostgreSQL server from TestPg and are skipped without it; their "if not exists"
 * DDL lets reruns reuse existing schemas.
 */
package com.intellij.database.dialects

import com.intellij.database.TestPg
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper
import com.intellij.database.dialects.cassandra.model.CassModArgument
import com.intellij.database.dialects.clickhouse.model.CHouseModArgument
import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ModelConsts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

class ModelImportTest {
  /** An argument whose setters record what they are given. */
  private fun <T> recording(cls: Class<T>, calls: MutableMap<String, Any?>): T = cls.cast(
    Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, m, args ->
      when {
        // Default interface methods run as written, which is how importProperties executes against
        // the proxy.
        m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *(args ?: emptyArray()))
        // The setter name without "set" becomes the key, and null is returned because setters
        // return nothing. Any other abstract method throws, so the test fails if import calls
        // anything but setters.
        m.name.startsWith("set") -> { calls[m.name.removePrefix("set")] = args[0]; null }
        else -> throw UnsupportedOperationException(m.name)
      }
    })

  @Test
  fun `routine argument properties are imported, and missing ones reset to defaults`() {
    val calls = mutableMapOf<String, Any?>()
    // String input is converted to typed values: "2" becomes Short 2, "true" becomes true and
    // "out" becomes Direction.OUT. Properties absent from the input are still set, to defaults
    // such as false for NameSurrogate and null for Comment.
    recording(CHouseModArgument::class.java, calls).importProperties(
      mapOf("Position" to "2", "Name" to "x", "NameQuoted" to "true", "DataType" to "Int32", "ArgumentDirection" to "out",
            "DefaultExpression" to "1+1"))
    assertEquals(mapOf<String, Any?>("Position" to 2.toShort(), "Name" to "x", "NameSurrogate" to false, "NameScripted" to false,
                                     "NameQuoted" to true, "Comment" to null, "Outdated" to false,
                                     "ArgumentDirection" to DasArgument.Direction.OUT, "DefaultExpression" to "1+1"),
                 calls - "DataType")
    // DataType is recorded as an object, so only its text form is compared.
    assertEquals("Int32", calls["DataType"].toString())

    calls.clear()
    // With empty input the Cassandra argument gets NO_NAME, NO_DATA_TYPE and direction IN, while
    // DefaultExpression is not set at all.
    recording(CassModArgument::class.java, calls).importProperties(emptyMap())
    assertEquals(ModelConsts.NO_NAME, calls["Name"])
    assertEquals(ModelConsts.NO_DATA_TYPE, calls["DataType"])
    assertEquals(DasArgument.Direction.IN, calls["ArgumentDirection"])
    assertFalse("DefaultExpression" in calls)
  }

  @Test
  fun `Sybase routines and arguments are read from table and column metadata`() {
    TestPg.connect().use { c ->
      c.createStatement().use { it.execute("""create schema if not exists syb; create table if not exists syb.f ("Return Type" int, a text)""") }
      val md = DatabaseMetaDataWrapper(c.metaData)
      val schema = DatabaseMetaDataWrapper.Schema("syb")
      val routines = md.getSybaseRoutines(schema, arrayOf("TABLE")).asSequence().map { it.name to it.kind }.toList()
      assertEquals(listOf("f" to DasRoutine.Kind.FUNCTION), routines)
      val table = md.getTables(schema, arrayOf("TABLE")).single()
      val args = md.getSybaseRoutineArguments(schema, table).asSequence().map { "${it.routine.name}.${it.name} ${it.direction} ${it.typeName}" }.toList()
      assertEquals(listOf("f.Return Type RETURN int4", "f.a IN text"), args)
    }
  }

  @Test
  fun `tables and columns are read for the names given, not as patterns`() {
    TestPg.connect().use { c ->
      c.createStatement().use {
        // In JDBC metadata patterns "_" matches any single character. A pattern "my_s" would also
        // match schema myxs and would pick up its tables tx1 and t_2, so the single table and the
        // single column "a" show that the names are used literally.
        it.execute("create schema if not exists my_s; create table if not exists my_s.t_1 (a int); create schema if not exists myxs; " +
                   "create table if not exists myxs.tx1 (b int); create table if not exists myxs.t_2 (c int)")
      }
      val md = DatabaseMetaDataWrapper(c.metaData)
      val schema = DatabaseMetaDataWrapper.Schema("my_s")
      val table = md.getTables(schema, arrayOf("TABLE")).single()
      assertEquals(listOf("a"), md.getColumns(schema, table).map { it.name })
    }
  }
}
