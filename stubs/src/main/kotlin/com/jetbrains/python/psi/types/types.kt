// Stand-in for the host (Python plug-in): called members only. No type inference is done here.
package com.jetbrains.python.psi.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface PyType

class TypeEvalContext private constructor(val origin: PsiFile?) {
  /** The stand-in infers no types. */
  fun getType(element: PsiElement): PyType? = null

  companion object {
    @JvmStatic
    fun codeAnalysis(project: Project, origin: PsiFile?): TypeEvalContext = TypeEvalContext(origin)
  }
}
