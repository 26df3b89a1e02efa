// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.nameResolver

import com.jetbrains.python.extensions.shortNames
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.impl.PyResolver
import com.jetbrains.python.psi.resolve.QualifiedNameFinder
import com.jetbrains.python.psi.types.TypeEvalContext

/** A set of fully qualified names of one library function or class. */
interface FQNamesProvider {
  val names: Array<String>
  val isClass: Boolean get() = false
}

object NameResolverTools {
  /**
   * Whether the callee's short name is one of the providers' and, where the callee can be followed
   * (to a definition, or to the import that brings it), it is one of their full names.
   */
  @JvmStatic
  fun isCalleeShortCut(call: PyCallExpression, vararg providers: FQNamesProvider): Boolean {
    val callee = call.callee as? PyReferenceExpression ?: return false
    return providers.any { isNameShortCut(callee, it) }
  }

  @JvmStatic
  fun isNameShortCut(reference: PyReferenceExpression, provider: FQNamesProvider): Boolean {
    if (reference.name !in provider.shortNames) return false
    val known = qualifiedNames(reference)
    return known.isEmpty() || known.any { it in provider.names }
  }

  /** Whether [pyClass] or one of its ancestors is one of [provider]'s classes. */
  @JvmStatic
  fun isSubclass(pyClass: PyClass, provider: FQNamesProvider, context: TypeEvalContext?): Boolean =
    pyClass.getAncestorClasses(context).any { c ->
      c.qualifiedName in provider.names ||
      c.superClassExpressions.filterIsInstance<PyReferenceExpression>().any { PyResolver.importedQName(it)?.toString() in provider.names }
    }

  private fun qualifiedNames(reference: PyReferenceExpression): Set<String> {
    val resolved = reference.reference.multiResolve(false).mapNotNull { r -> (r.element as? PyElement)?.let(QualifiedNameFinder::getQualifiedName) }
    return (resolved + listOfNotNull(PyResolver.importedQName(reference)?.toString())).toSet()
  }
}
