// Stand-in for the host (Jupyter plug-in, notebook PSI): called members only.
package org.jetbrains.plugins.notebooks.jupyter.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** A cell of a notebook's PSI file. */
class JupyterPsiCell(override val containingFile: PsiFile) : PsiElement {
  override val project: Project get() = containingFile.project
}
