// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** A PSI element that holds no file: a context for made-up elements. */
class DummyHolder(override val project: Project, val context: PsiElement?) : PsiElement

object DummyHolderFactory {
  @JvmStatic
  fun createHolder(manager: PsiManager, context: PsiElement?): DummyHolder = DummyHolder(manager.project, context)
}
