// Stand-in for the host (database plug-in core, meta model): called members only.
package com.intellij.database.model.meta

import com.intellij.database.Dbms
import com.intellij.database.model.MetaModel
import com.intellij.database.model.ObjectKind
import com.intellij.util.containers.JBIterable

class BasicMetaPropertyId<T>(val name: String)

class BasicMetaField<T>(val id: BasicMetaPropertyId<T>, val isAbstract: Boolean)

/** The kinds of objects of one DBMS and, per kind, the kinds of its parents up to the root. */
open class BasicMetaModel<R>(@JvmField val dbms: Dbms) : MetaModel {
  private val parents = HashMap<ObjectKind, ObjectKind>()

  /** Declares [kind] as a child of [parent]. */
  fun addKind(kind: ObjectKind, parent: ObjectKind): BasicMetaModel<R> = apply { parents[kind] = parent }

  /** Each path lists [kind] and its parent kinds up to the root. */
  fun getPathsToRoot(kind: ObjectKind): JBIterable<List<ObjectKind>> =
    if (kind !in parents) JBIterable.empty() else JBIterable.of(generateSequence(kind) { parents[it] }.toList())
}

class BasicMetaObject<E>(val kind: ObjectKind, val model: BasicMetaModel<*>, private val fields: List<BasicMetaField<*>> = emptyList()) {
  val dbms: Dbms get() = model.dbms
  fun getField(id: BasicMetaPropertyId<*>): BasicMetaField<*>? = fields.firstOrNull { it.id == id }
}

class BasicMetaReference<T>(val name: String, val targetKind: ObjectKind)
