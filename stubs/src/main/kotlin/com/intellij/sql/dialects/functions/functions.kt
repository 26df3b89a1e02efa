// Stand-in for the host (SQL language plug-in, function signatures): called members only.
package com.intellij.sql.dialects.functions

import com.intellij.psi.PsiElement
import com.intellij.sql.psi.SqlType

object SqlFunctionsUtil {
  /** Argument expressions matched against one signature. */
  interface ExpressionList {
    fun isValid(): Boolean
    fun isMatched(): Boolean
    /** Each argument with the name and type of the parameter it is matched to. */
    fun processArgumentTypes(processor: ArgumentProcessor)
  }

  fun interface ArgumentProcessor {
    fun process(expression: PsiElement, name: String?, type: SqlType?)
  }
}
