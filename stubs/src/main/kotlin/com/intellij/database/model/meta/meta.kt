// Stand-in for the host (database plug-in core, meta model): called members only.
package com.intellij.database.model.meta

import com.intellij.database.Dbms
import com.intellij.database.model.MetaModel
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.DasObject
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.properties.BasicReference
import com.intellij.database.model.properties.references.BasicNameReference
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser

class BasicMetaPropertyId<T>(val name: String)

class BasicMetaField<T>(val isAbstract: Boolean)

/**
 * The meta model of one DBMS: the kinds of its models nest as the stand-in's introspection builds them,
 * root > database > schema > table or view.
 */
open class BasicMetaModel<R>(@JvmField val dbms: Dbms) : MetaModel {
  /** Each path lists [kind] and its parent kinds up to the root; none for a kind the model doesn't hold. */
  fun getPathsToRoot(kind: ObjectKind): JBIterable<List<ObjectKind>> = JBIterable.from(paths(kind))

  private fun paths(kind: ObjectKind): List<List<ObjectKind>> =
    if (kind == ObjectKind.ROOT) listOf(listOf(kind)) else parentKinds(kind).flatMap { p -> paths(p).map { listOf(kind) + it } }

  private fun parentKinds(kind: ObjectKind): List<ObjectKind> = when (kind) {
    ObjectKind.DATABASE -> listOf(ObjectKind.ROOT)
    ObjectKind.SCHEMA -> listOf(ObjectKind.DATABASE)
    ObjectKind.TABLE, ObjectKind.VIEW -> listOf(ObjectKind.SCHEMA)
    else -> emptyList()
  }
}

class BasicMetaObject<E>(val kind: ObjectKind, val model: BasicMetaModel<*>) {
  val dbms: Dbms get() = model.dbms
  /** The stand-in's meta objects declare no fields. */
  fun getField(id: BasicMetaPropertyId<*>): BasicMetaField<*>? = null
}

/** What a reference property points at: objects of [targetKind]. */
class BasicReferenceInfo<T : BasicElement>(val targetKind: ObjectKind, private val cls: Class<T>) {
  /** The objects of the target kind under [parent], at any depth. */
  fun candidates(parent: BasicElement, metaObject: BasicMetaObject<*>?): JBIterable<T> =
    JBTreeTraverser.from<DasObject> { it.getDasChildren(null) }.withRoot(parent).traverse().filter { it.kind == targetKind }.filter(cls)
}

/** A reference property of elements of type E, read and written through [getter] and [setter]. */
class BasicMetaReference<E : BasicElement, T : BasicElement>(@JvmField val id: BasicMetaPropertyId<BasicReference?>,
                                                             private val desc: BasicReferenceInfo<T>,
                                                             private val getter: (E) -> BasicReference?,
                                                             private val setter: (E, BasicReference?) -> Unit) {
  fun get(element: E): BasicReference? = getter(element)
  fun set(element: E, ref: BasicReference?) = setter(element, ref)
  fun getReferenceDesc(): BasicReferenceInfo<T> = desc
}

/** Resolves and builds references by names, innermost first. */
object BasicMetaUtils {
  @JvmStatic fun getMetaObject(element: BasicElement): BasicMetaObject<*>? = element.metaObject

  private fun root(e: DasObject): DasObject = generateSequence(e) { it.dasParent }.last()

  /** The object of the reference's kind, anywhere in the element's model, that the reference names. */
  @JvmStatic fun <E : BasicElement, T : BasicElement> resolve(element: E, metaRef: BasicMetaReference<E, T>, ref: BasicReference): T? {
    val desc = metaRef.getReferenceDesc()
    return desc.candidates(root(element) as? BasicElement ?: return null, element.metaObject).find { ref.matches(element, desc, it) }
  }

  /** A reference to [target] that names it with all its parents, so it resolves from anywhere. */
  @JvmStatic fun createPortableReference(element: BasicElement, target: BasicElement, desc: BasicReferenceInfo<*>): BasicReference =
    BasicNameReference(generateSequence<DasObject>(target) { it.dasParent }.filter { it.kind != ObjectKind.ROOT }.map { it.name }.toList())

  @JvmStatic fun createPortableReference(element: BasicElement, desc: BasicReferenceInfo<*>, ref: BasicReference): BasicReference = ref

  /** Whether both references name the same object: the one they resolve to, or else the same names. */
  @JvmStatic fun isEquivalent(e1: BasicElement, e2: BasicElement, desc: BasicReferenceInfo<*>, r1: BasicReference, r2: BasicReference): Boolean {
    fun target(e: BasicElement, r: BasicReference): DasObject? =
      desc.candidates(root(e) as? BasicElement ?: return null, e.metaObject).find { r.matches(e, desc, it) }
    val t1 = target(e1, r1)
    return if (t1 != null) t1 === target(e2, r2) else r1.names == r2.names
  }
}
