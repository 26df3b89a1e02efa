// Stand-in for the host (IDE platform, rename refactoring): called members only.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Renames what the Rename action finds in its context (`com.intellij.renameHandler`). */
interface RenameHandler {
  fun isAvailableOnDataContext(dataContext: DataContext): Boolean
  fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?)
  fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?)
}
