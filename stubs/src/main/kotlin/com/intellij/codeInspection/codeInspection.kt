// Stand-in for the host (IDE platform, inspections): called members only.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** A problem an inspection found, at [psiElement]. */
interface ProblemDescriptor {
  val psiElement: PsiElement?
}

/** A fix offered for a problem. */
interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
  fun startInWriteAction(): Boolean = true
  fun getElementToMakeWritable(currentFile: PsiFile): PsiElement? = currentFile
}
