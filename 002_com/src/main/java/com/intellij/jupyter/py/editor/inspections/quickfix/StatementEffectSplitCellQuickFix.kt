/*
 * Splits a notebook cell right after a flagged Python statement. The fix runs outside the
 * platform's write action and takes the write action itself. It then opens an editor at the
 * element, finds the cell from the caret line and asks trySplitCellAtOffset to split there.
 */
package com.intellij.jupyter.py.editor.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.trySplitCellAtOffset
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.endOffset
import com.jetbrains.python.PythonUiService

class StatementEffectSplitCellQuickFix() : LocalQuickFix {
  override fun getFamilyName() = JupyterPyBundle.message("QFIX.split.cell")

  override fun startInWriteAction(): Boolean = false

  /**
   * The whole file, not just the flagged element, is made writable before the fix runs.
   */
  override fun getElementToMakeWritable(currentFile: PsiFile): PsiElement = currentFile

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) = runWriteAction {
    val element = descriptor.psiElement
    // The editor is opened once, with the caret at the flagged element.
    val editor = PythonUiService.getInstance().openTextEditor(project, element)!!
    val nllEditor = NotebookCellLines.get(editor)
    val cell: NotebookCellLines.Interval = nllEditor.intervalsIterator(editor.getCaretModel().logicalPosition.line).next()
    val helper = NotebookCellLinesEditHelper.get(editor)
    // The split offset is the end of the flagged element, so the statement ends the text before
    // the split.
    trySplitCellAtOffset(editor, cell, element!!.endOffset, nllEditor, helper)
  }

}
