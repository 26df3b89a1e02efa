/*
 * Checks PostgreSQL model helpers (table ancestors, a trigger's routine lookup, and the cost and
 * rows rules) on interface proxies built by modelProxy. Fam is a minimal Family that answers by
 * object id from a map. Schemas and routines are assembled from such maps. Links such as a table's
 * schema or a schema's database are passed as functions, so objects that refer to each other can
 * be created in any order through lateinit.
 */
package com.intellij.database.dialects

import com.intellij.database.dialects.postgres.model.PgLocalTable
import com.intellij.database.dialects.postgres.model.PgRoutine
import com.intellij.database.dialects.postgres.model.PgSchema
import com.intellij.database.dialects.postgres.model.PgTable
import com.intellij.database.dialects.postgres.model.ancestors
import com.intellij.database.dialects.postgres.model.callRoutine
import com.intellij.database.dialects.postgres.model.findTableByObjectId
import com.intellij.database.dialects.postgres.model.isCostDefined
import com.intellij.database.dialects.postgres.model.rowsAsString
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseDatabase
import com.intellij.database.dialects.postgresgreenplumbase.model.PgGPlumBaseTrigger
import com.intellij.database.model.families.Family
import com.intellij.database.modelProxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PgModelFunTest {
  /**
   * getByObjectId returns null for an id missing from the map, which is how unknown ids resolve to
   * nothing.
   */
  private class Fam<T>(private val byId: Map<Long, T>) : Family<T> {
    override fun getByObjectId(id: Long): T? = byId[id]
    override fun iterator(): Iterator<T> = byId.values.iterator()
  }

  /**
   * Defaults of cost 100 and rows 1000 let each check change just one value; the third test treats
   * these as the values that count as not defined.
   */
  private fun routine(name: String, language: String = "sql", cost: Float = 100f, rows: Float = 1000f): PgRoutine =
    modelProxy(PgRoutine::class.java, "name" to name, "languageName" to language, "cost" to cost, "rows" to rows)

  private fun schema(tables: Map<Long, PgTable>, foreign: Map<Long, PgTable> = emptyMap(), routines: Map<Long, PgRoutine> = emptyMap(),
                     database: () -> PgGPlumBaseDatabase? = { null }): PgSchema =
    modelProxy(PgSchema::class.java, "tables" to Fam(tables), "foreignTables" to Fam(foreign), "routines" to Fam(routines),
               "database" to { _: Any? -> database() })

  @Test
  fun `table ancestors resolve in the table's schema, local tables before foreign ones`() {
    val parent: PgLocalTable = modelProxy(PgLocalTable::class.java, "name" to "parent")
    val foreign: PgTable = modelProxy(PgTable::class.java, "name" to "foreign")
    lateinit var s: PgSchema
    // The schema is a function because s is assigned after child. Ancestor id 2 resolves to
    // parent, while 99 matches no table and is dropped from the result.
    val child: PgLocalTable = modelProxy(PgLocalTable::class.java, "ancestorIds" to listOf(2L, 99L), "schema" to { _: Any? -> s })
    s = schema(mapOf(2L to parent), mapOf(3L to foreign))
    assertEquals(listOf(parent), child.ancestors)
    // Id 3 exists only among the foreign tables, so the lookup also searches foreignTables after
    // the local tables.
    assertSame(foreign, s.findTableByObjectId(3))
  }

  @Test
  fun `a trigger's routine is looked up in its schema, then in the other schemas`() {
    val r = routine("r")
    lateinit var db: PgGPlumBaseDatabase
    val s1 = schema(emptyMap()) { db }
    val s2 = schema(emptyMap(), routines = mapOf(7L to r)) { db }
    db = modelProxy(PgGPlumBaseDatabase::class.java, "schemas" to Fam(mapOf(1L to s1, 2L to s2)))
    fun trigger(id: Long): PgGPlumBaseTrigger = modelProxy(PgGPlumBaseTrigger::class.java, "callRoutineId" to id, "schema" to { _: Any? -> s1 })
    // The trigger's schema s1 holds no routines, so id 7 is found in s2 through the database's
    // schemas. Id 0 matches nothing anywhere and gives null.
    assertSame(r, trigger(7).callRoutine)
    assertNull(trigger(0).callRoutine)
  }

  @Test
  fun `cost and rows count as defined only when they differ from the defaults`() {
    // This matches PostgreSQL's default cost, 1 for C functions and 100 otherwise. Cost 1 is
    // therefore not defined for C but is for sql, and plpgsql at 100 is not defined.
    assertFalse(routine("f", language = "C", cost = 1f).isCostDefined)
    assertTrue(routine("f", language = "sql", cost = 1f).isCostDefined)
    assertFalse(routine("f", language = "plpgsql").isCostDefined)
    // A rows value of 2.5 is written as "2", dropping the fraction, and positive infinity as
    // "infinity".
    assertEquals("2", routine("f", rows = 2.5f).rowsAsString())
    assertEquals("infinity", routine("f", rows = Float.POSITIVE_INFINITY).rowsAsString())
  }
}
