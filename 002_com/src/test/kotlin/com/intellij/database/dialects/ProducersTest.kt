/*
 * Checks the SQL that Snowflake and Vertica script producers emit. Each producer takes a
 * ScriptingContext, whose options such as IF_EXISTS, OR_REPLACE and CASCADE shape the statements.
 * It also takes either an ElementAlteration of old and new object or a single object to create.
 * The producer appends statements to ctx.statements in order, and every test compares the whole
 * list. Objects live in the shared schema "s", so their names come out qualified as s.name.
 */
package com.intellij.database.dialects

import com.intellij.database.Arg
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.snowflake.generator.producers.SFlakeAlterTable
import com.intellij.database.dialects.snowflake.generator.producers.SFlakeAlterWarehouse
import com.intellij.database.dialects.snowflake.generator.producers.SFlakeCreateDatabase
import com.intellij.database.dialects.snowflake.generator.producers.SFlakeCreateFormat
import com.intellij.database.dialects.snowflake.model.SFlakeDatabase
import com.intellij.database.dialects.snowflake.model.SFlakeFormat
import com.intellij.database.dialects.snowflake.model.SFlakeTable
import com.intellij.database.dialects.snowflake.model.SFlakeWarehouse
import com.intellij.database.dialects.vertica.generator.producers.VertAlterRole
import com.intellij.database.dialects.vertica.generator.producers.VertAlterRoutine
import com.intellij.database.dialects.vertica.generator.producers.VertAlterSchema
import com.intellij.database.dialects.vertica.generator.producers.VertAlterTable
import com.intellij.database.dialects.vertica.model.VertRole
import com.intellij.database.dialects.vertica.model.VertRoutine
import com.intellij.database.dialects.vertica.model.VertSchema
import com.intellij.database.dialects.vertica.model.VertTable
import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ElementAlteration
import com.intellij.database.model.ModelObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.script.generator.ScriptingOptionStatic.CASCADE
import com.intellij.database.script.generator.ScriptingOptionStatic.IF_EXISTS
import com.intellij.database.script.generator.ScriptingOptionStatic.OR_REPLACE
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProducersTest {
  private val schema = ModelObject(ObjectKind.SCHEMA, "s")

  @Test
  fun `Snowflake table alteration renames, comments, unsets retention and sets the cluster key`() {
    val ctx = ScriptingContext(setOf(IF_EXISTS))
    // The rename comes first, and every later statement uses the new name t2. The quote in the
    // comment is doubled. A retention that goes from 1 to -1 is unset rather than set, and the
    // cluster key is written in parentheses.
    SFlakeAlterTable(ctx, ElementAlteration(SFlakeTable("t1", null, schema, 1, null), SFlakeTable("t2", "it's", schema, -1, "a, b"))).produceAlter()
    assertEquals(listOf("alter table if exists s.t1 rename to t2",
                        "alter table if exists s.t2 set comment = 'it''s'",
                        "alter table if exists s.t2 unset data_retention_time_in_days",
                        "alter table if exists s.t2 cluster by (a, b)"), ctx.statements)
  }

  @Test
  fun `Snowflake warehouse alteration unsets the comment and a non-positive auto suspend`() {
    val ctx = ScriptingContext()
    // A comment that becomes null is unset, a changed size is set, and an auto suspend that drops
    // from 60 to 0 is unset. The name stays "w", so there is no rename.
    SFlakeAlterWarehouse(ctx, ElementAlteration(SFlakeWarehouse("w", "c", "SMALL", true, 60), SFlakeWarehouse("w", null, "LARGE", true, 0))).produceAlter()
    assertEquals(listOf("alter warehouse w unset comment", "alter warehouse w set warehouse_size = LARGE", "alter warehouse w unset auto_suspend"),
                 ctx.statements)
  }

  @Test
  fun `Snowflake creates write their options and comment inside the statement`() {
    val ctx = ScriptingContext(setOf(OR_REPLACE))
    // Unlike the alterations, a create writes a retention of 0 as it is. Options and the comment
    // go on indented lines inside the one statement.
    SFlakeCreateDatabase(ctx, SFlakeDatabase("d", "c", true, 0)).produce()
    // Format options follow the type line in the map's insertion order, which linkedMapOf keeps.
    SFlakeCreateFormat(ctx, SFlakeFormat("f", null, schema, "CSV", linkedMapOf("field_delimiter" to "','"))).produce()
    assertEquals(listOf("create or replace transient database d\n  data_retention_time_in_days = 0\n  comment = 'c'",
                        "create or replace file format s.f\n  type = CSV\n  field_delimiter = ','"), ctx.statements)
  }

  @Test
  fun `Vertica renames routines with their arguments, tables, and schema owners with cascade`() {
    val ctx = ScriptingContext(setOf(CASCADE))
    // Both versions carry the same arguments, so the rename statement names the function by its
    // argument list, f(a int, b varchar).
    fun f(name: String) = VertRoutine(name, null, schema, DasRoutine.Kind.FUNCTION, listOf(Arg("a", "int"), Arg("b", "varchar")), null)
    VertAlterRoutine(ctx, ElementAlteration(f("f"), f("g"))).produceAlter()
    VertAlterTable(ctx, ElementAlteration(VertTable("t", null, schema), VertTable("u", "x", schema))).produceAlter()
    // An owner change from ann to bob writes the quoted new owner, with cascade taken from the
    // option. The flag going from true to false yields the default exclude privileges statement.
    VertAlterSchema(ctx, ElementAlteration(VertSchema("s", null, "ann", true), VertSchema("s", null, "bob", false))).produceAlter()
    // The role's comment changes, yet the expected list has no statement for the role.
    VertAlterRole(ctx, ElementAlteration(VertRole("r", null), VertRole("r", "no comments on roles"))).produceAlter()
    assertEquals(listOf("alter function s.f(a int, b varchar) rename to g",
                        "alter table s.t rename to u",
                        "comment on table s.u is 'x'",
                        "alter schema s owner to \"bob\" cascade",
                        "alter schema s default exclude privileges"), ctx.statements)
  }
}
