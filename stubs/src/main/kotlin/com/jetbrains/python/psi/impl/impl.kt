// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.impl

import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyStringLiteralExpression

/** Evaluates constant expressions: string literals here. */
object PyEvaluator {
  @JvmStatic
  fun <T> evaluate(expression: PyExpression?, resultType: Class<T>): T? {
    val value: Any? = (expression as? PyStringLiteralExpression)?.stringValue
    return if (resultType.isInstance(value)) resultType.cast(value) else null
  }
}
