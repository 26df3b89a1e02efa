// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.nameResolver

import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyReferenceExpression

/** A set of dotted names of library functions or classes. */
interface FQNamesProvider {
  val names: Array<String>
  val isClass: Boolean get() = false
}

object NameResolverTools {
  /** Compares the callee by its last name only, without resolving it. */
  @JvmStatic
  fun isCalleeShortCut(call: PyCallExpression, provider: FQNamesProvider): Boolean {
    val name = (call.callee as? PyReferenceExpression)?.name ?: return false
    return provider.names.any { it.substringAfterLast('.') == name }
  }
}
