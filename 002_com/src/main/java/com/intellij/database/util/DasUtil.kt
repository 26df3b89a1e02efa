package com.intellij.database.util

import com.intellij.database.model.CasingProvider
import com.intellij.database.model.DasColumn
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasTable
import com.intellij.database.model.ObjectKind
import com.intellij.openapi.util.Condition
import com.intellij.util.Function
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser

/** Walks and reads the object model. */
object DasUtil {
  @JvmField val TO_NAME: Function<DasObject, String> = Function { it.name }
  @JvmField val TO_KIND: Function<DasObject, ObjectKind> = Function { it.kind }
  @JvmField val NO_CASING_PROVIDER: CasingProvider = CasingProvider { _, _ -> Casing.ANY }

  @JvmStatic fun byKind(kind: ObjectKind): Condition<DasObject> = Condition { it.kind == kind }

  /** Objects named [name] under the casing rules of [casing] for their kind; quoted names match exactly. */
  @JvmStatic fun byName(name: String?, casing: CasingProvider): Condition<DasObject> = Condition {
    if (it.isQuoted || casing.getCasing(it.kind, it).isCaseSensitive) it.name == name else it.name.equals(name, ignoreCase = true)
  }

  /** The object and its parents, nearest first. */
  @JvmStatic fun dasParents(obj: DasObject?): JBIterable<DasObject> = JBIterable.generate(obj) { it.dasParent }

  /** The schema the object is or lies in. */
  @JvmStatic fun getSchemaObject(obj: DasObject?): DasObject? = dasParents(obj).find { it.kind == ObjectKind.SCHEMA }

  @JvmStatic fun dasTraverser(): JBTreeTraverser<DasObject> = JBTreeTraverser.from { it.getDasChildren(null) }

  @JvmStatic fun getColumns(table: DasTable?): JBIterable<DasColumn> =
    table?.getDasChildren(ObjectKind.COLUMN)?.filter(DasColumn::class.java) ?: JBIterable.empty()

  @JvmStatic fun <T> getParentOfClass(obj: DasObject?, cls: Class<T>, strict: Boolean): T? =
    (if (strict) dasParents(obj?.dasParent) else dasParents(obj)).filter(cls).first()
}
