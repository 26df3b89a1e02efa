// Stand-in for the host (database plug-in core, schema editor): called members only.
package com.intellij.database.schemaEditor

import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement

/**
 * Finds the elements of an edited model by identity (their kinds and names from the root down),
 * and pairs edited elements with the [originals] they were copied from.
 */
open class ElementMatcher(private val originals: Map<BasicElement, BasicElement> = emptyMap()) {
  /** Where an element lies: the kinds and names of it and its parents, outermost first. */
  data class ElementIdentity<T : BasicElement>(val path: List<kotlin.Pair<ObjectKind, String>>)

  fun <T : BasicElement> identify(context: BasicElement, target: T): ElementIdentity<T> =
    ElementIdentity(generateSequence<DasObject>(target) { it.dasParent }.filter { it.kind != ObjectKind.ROOT }.map { it.kind to it.name }.toList().asReversed())

  /** The element of [identity] in the model [context] belongs to. */
  @Suppress("UNCHECKED_CAST")
  fun <T : BasicElement> find(context: BasicElement, identity: ElementIdentity<T>?): T? {
    if (identity == null) return null
    var cur: DasObject = generateSequence<DasObject>(context) { it.dasParent }.last()
    for ((kind, name) in identity.path) cur = cur.getDasChildren(kind).find { it.name == name } ?: return null
    return cur as? T
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : BasicElement> getOriginal(element: E): E? = originals[element] as E?

  @Suppress("UNCHECKED_CAST")
  fun getOriginal(identity: ElementIdentity<*>): BasicElement? =
    originals.values.firstNotNullOfOrNull { find(it, identity as ElementIdentity<BasicElement>) }

  fun getParent(identity: ElementIdentity<*>): ElementIdentity<*>? =
    if (identity.path.size <= 1) null else ElementIdentity<BasicElement>(identity.path.dropLast(1))
}
