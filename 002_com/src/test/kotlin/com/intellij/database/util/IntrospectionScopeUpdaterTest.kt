/*
 * Checks how IntrospectionScopeUpdater adds namespaces to and removes them from an introspection
 * scope pattern. The model is a tree of modelProxy objects: a root, one database db and schemas
 * sc1 and sc2. The children map feeds the model's traverser and is filled in init before any test
 * runs. Names are unquoted with Casing.ANY, so queued names match regardless of case, as the
 * upper-case DB in the first test shows.
 */
package com.intellij.database.util

import com.intellij.database.dataSource.DataSourceSchemaMapping
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.ObjectName
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.modelProxy
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IntrospectionScopeUpdaterTest {
  /**
   * The traverser reads this map only when it walks, so filling the map in init after the proxies
   * exist is enough.
   */
  private val children = mutableMapOf<Any, List<BasicElement>>()
  private val root: BasicRoot = modelProxy(BasicRoot::class.java, "kind" to ObjectKind.ROOT, "name" to "", "dasParent" to null)
  private val db: BasicDatabase = modelProxy(BasicDatabase::class.java, "kind" to ObjectKind.DATABASE, "name" to "db", "dasParent" to root,
                                             "quoted" to false, "casing" to { _: Any? -> Casing.ANY }, "database" to { _: Any? -> db })
  private fun schema(name: String): BasicSchema = modelProxy(BasicSchema::class.java, "kind" to ObjectKind.SCHEMA, "name" to name,
                                                               "dasParent" to db, "quoted" to false, "database" to db,
                                                               "casing" to { _: Any? -> Casing.ANY })
  private val sc1 = schema("sc1")
  private val sc2 = schema("sc2")
  /**
   * Each traverser call builds a new JBTreeTraverser rooted at root over the children map.
   */
  private val model: BasicModel = modelProxy(BasicModel::class.java, "traverser" to { _: Any? ->
    JBTreeTraverser.from<BasicElement> { children[it].orEmpty() }.withRoot(root)
  })

  init {
    children[root] = listOf(db)
    children[db] = listOf(sc1, sc2)
  }

  @Test
  fun `queued schemas are added to and removed from the scope, additions winning`() {
    val scope = TreePatternUtils.create(ObjectPaths.of(sc1))
    // sc2 is queued for addition under DB and sc1 for removal under db; the two database names
    // differ only in case.
    val updater = IntrospectionScopeUpdater().toAdd(ObjectName.plain("DB"), ObjectName.plain("sc2")).toRemove(ObjectName.plain("db"), ObjectName.plain("sc1"))
    val updated = updater.updateVisibleNamespaces(scope, model)
    // sc2 becomes introspected even though it was outside the starting scope.
    assertTrue(DataSourceSchemaMapping.isIntrospected(updated, sc2))
    assertFalse(DataSourceSchemaMapping.isIntrospected(updated, sc1))
    // isRemoved reports sc1 because it is queued for removal and not for addition.
    assertTrue(updater.isRemoved(sc1))
    assertFalse(updater.isRemoved(sc2))
    // An updater with nothing queued returns the very same scope object.
    assertSame(scope, IntrospectionScopeUpdater().updateVisibleNamespaces(scope, model))
  }

  @Test
  fun `removing a database removes its schemas`() {
    val scope = TreePatternUtils.union(listOf(TreePatternUtils.create(ObjectPaths.of(sc1)), TreePatternUtils.create(ObjectPaths.of(sc2))))
    // A null schema name removes the whole database, taking every schema under it out of the
    // scope.
    val updated = IntrospectionScopeUpdater().toRemove(ObjectName.plain("db"), null).updateVisibleNamespaces(scope, model)
    // The lambda builds the failure message from the updated pattern only when the assertion
    // fails.
    assertFalse(DataSourceSchemaMapping.isIntrospected(updated, sc1) || DataSourceSchemaMapping.isIntrospected(updated, sc2)) { "$updated" }
  }

  @Test
  fun `a removal in any database matches a schema of every database`() {
    // A null database name lets the removal match sc1 under any database.
    assertTrue(IntrospectionScopeUpdater().toRemove(null, ObjectName.plain("sc1")).isRemoved(sc1))
  }
}
