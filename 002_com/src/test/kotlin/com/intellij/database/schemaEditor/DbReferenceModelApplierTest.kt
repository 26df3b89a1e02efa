/*
 * Tests DbReferenceModelApplier, which shows a foreign key's RefTable reference as a qualified
 * name in DbReferenceModelState and writes an edited target back through the meta reference. A
 * small in-memory El tree holds the model: schema s under root, tables t and "U x" in s, and fk
 * under t. The refs map is the reference's storage, and refTable reads and writes it through its
 * two lambdas. Every field is rebuilt for each test instance, so the last test can overwrite refs
 * without touching the others.
 */
package com.intellij.database.schemaEditor

import com.intellij.database.Dbms
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.meta.BasicMetaModel
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.model.meta.BasicMetaPropertyId
import com.intellij.database.model.meta.BasicMetaReference
import com.intellij.database.model.meta.BasicReferenceInfo
import com.intellij.database.model.properties.BasicReference
import com.intellij.database.model.properties.references.BasicNameReference
import com.intellij.database.schemaEditor.model.DbEditorController
import com.intellij.database.schemaEditor.model.DbEditorModelBase
import com.intellij.database.schemaEditor.model.applier.DbReferenceModelApplier
import com.intellij.database.schemaEditor.model.state.DbReferenceModelState
import com.intellij.util.containers.JBIterable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DbReferenceModelApplierTest {
  private class El(override val kind: ObjectKind, override val name: String, override val dasParent: El?) : BasicElement {
    /**
     * Each element adds itself to its parent's children while it is constructed, so the field
     * declarations below build the tree in order.
     */
    val children: MutableList<El> = mutableListOf<El>().also { dasParent?.children?.add(this) }
    /**
     * A null kind returns every child; otherwise only children of that kind are returned.
     */
    override fun getDasChildren(kind: ObjectKind?): JBIterable<out DasObject> = JBIterable.from(children).filter { kind == null || it.kind == kind }
    override val metaObject: BasicMetaObject<*> = BasicMetaObject<El>(kind, BasicMetaModel<Any>(Dbms.POSTGRES))
    override val model: BasicModel? = null
  }

  private val root = El(ObjectKind.ROOT, "", null)
  private val s = El(ObjectKind.SCHEMA, "s", root)
  private val t = El(ObjectKind.TABLE, "t", s)
  private val u = El(ObjectKind.TABLE, "U x", s)
  private val fk = El(ObjectKind.FOREIGN_KEY, "fk", t)
  /**
   * The starting reference is the single unqualified name "t".
   */
  private val refs = mutableMapOf<El, BasicReference?>(fk to BasicNameReference(listOf("t")))
  /**
   * The getter and setter go straight to refs, so assertions on refs see exactly what apply
   * stored.
   */
  private val refTable = BasicMetaReference<El, El>(BasicMetaPropertyId("RefTable"), BasicReferenceInfo(ObjectKind.TABLE, El::class.java),
                                                    { refs[it] }, { e, r -> refs[e] = r })
  private val matcher = ElementMatcher()
  private val state = DbReferenceModelState()
  private val applier = DbEditorModelBase(DbEditorController(Dbms.POSTGRES, matcher, null), matcher.identify(fk, fk))
    .add(DbReferenceModelApplier(state, refTable))

  @Test
  fun `the field shows the referenced object's qualified name and writes the chosen target back`() {
    applier.reset(fk)
    // The unqualified "t" resolves to table t and is displayed with its schema.
    assertEquals("s.t", state.value)
    assertEquals(matcher.identify(t, t), state.targetId)
    assertFalse(applier.differsFrom(fk))

    // Choosing u as the target makes the state differ from fk until apply writes it.
    state.setTargetId(matcher.identify(u, u), null, "")
    assertTrue(applier.differsFrom(fk))
    applier.resolve(fk)
    // The name "U x" holds a space and a capital letter and is shown double-quoted.
    assertEquals("s.\"U x\"", state.value)
    applier.apply(fk)
    // Names are stored innermost first: table, then schema.
    assertEquals(listOf("U x", "s"), refs[fk]!!.names)
  }

  @Test
  fun `a typed qualified name resolves to its table`() {
    // parseReference reads the quoted form back, and identify resolves it relative to fk to the
    // same id as u.
    val ref = applier.parseReference("s.\"U x\"")!!
    assertEquals(matcher.identify(u, u), DbReferenceModelApplier.identify(matcher, matcher.identify(fk, fk), fk, refTable, ref))
  }

  @Test
  fun `an unresolved reference is kept as it is`() {
    // A two-part reference to a table that does not exist in s.
    refs[fk] = BasicNameReference(listOf("gone", "s"))
    applier.reset(fk)
    // With nothing resolved, the displayed text is built from the stored names alone.
    assertEquals("s.gone", state.value)
    applier.apply(fk)
    // apply keeps the unresolved names as they were instead of clearing the reference.
    assertEquals(listOf("gone", "s"), refs[fk]!!.names)
  }
}
