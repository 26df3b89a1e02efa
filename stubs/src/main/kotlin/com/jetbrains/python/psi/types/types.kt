// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** What a type evaluation may look at: here only the project and the file. */
class TypeEvalContext private constructor(val project: Project?, val origin: PsiFile?) {
  companion object {
    @JvmStatic
    fun codeAnalysis(project: Project, origin: PsiFile?): TypeEvalContext = TypeEvalContext(project, origin)
  }
}
