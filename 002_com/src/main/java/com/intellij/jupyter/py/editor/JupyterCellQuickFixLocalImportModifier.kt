/*
 * Adds cell-local import fixes alongside the fixes already offered for an unresolved Python
 * reference. Each AutoImportQuickFix gets a counterpart, either directly or through the fix inside
 * an AutoImportHintAction, and the originals stay in the list. The cell is located by climbing
 * from the reference to its top-level element in the file's Python view, walking back to the
 * preceding OUTER template element as the header, and ending at the next OUTER element or at the
 * end of the file.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.intellij.util.SmartList
import com.intellij.util.containers.addIfNotNull
import com.intellij.openapi.util.TextRange
import com.jetbrains.python.codeInsight.imports.AutoImportHintAction
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.inspections.PyUnresolvedReferenceQuickFixProvider
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.impl.PyPsiUtils
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterTemplateTypes

class JupyterCellQuickFixLocalImportModifier : PyUnresolvedReferenceQuickFixProvider {
  override fun registerQuickFixes(reference: PsiReference, existing: MutableList<LocalQuickFix>) {
    // New fixes are collected separately because adding to existing while iterating over it would
    // throw a ConcurrentModificationException.
    val newFixes = SmartList<LocalQuickFix>()
    for (donor in existing) {
      val newFix = when (donor) {
        is AutoImportQuickFix -> createJupyterCellImportQuickFix(donor)
        is AutoImportHintAction -> donor.delegate.let { createJupyterCellImportQuickFix(it)?.let { TopPriorityAutoImportHintAction(it) } }
        else -> null
      }
      newFixes.addIfNotNull(newFix)
    }
    existing.addAll(newFixes)
  }

  private fun createJupyterCellImportQuickFix(quickFix: AutoImportQuickFix): JupyterCellImportQuickFix? {
    if (quickFix.startElement !is PyElement) return null

    // Uses the file's JupyterPyDialect view; returns null when the file has no such view.
    val pyFile = (quickFix.startElement as PyElement).containingFile?.viewProvider?.getPsi(JupyterPyDialect) ?: return null

    val parentRightBefore = PyPsiUtils.getParentRightBefore(quickFix.startElement, pyFile) ?: return null

    // The cell spans from its header to the next header or the end of the file
    val jupyterCellHeader = PsiTreeUtil.findSiblingBackward(parentRightBefore, JupyterTemplateTypes.OUTER, false, null) ?: return null
    // This is the anchor for new imports; a header with nothing after it yields no fix.
    val insertBefore = PyPsiUtils.getNextNonWhitespaceSibling(jupyterCellHeader) ?: return null

    // strict=true keeps the header itself from matching as the next header.
    val jupyterCellEndOffset = (PsiTreeUtil.findSiblingForward(jupyterCellHeader, JupyterTemplateTypes.OUTER, true, null)?.startOffset
                                ?: pyFile.endOffset)

    // For example, a header ending at 40 and a next header at 120 give the range 40..120, so an
    // existing import at offset 50 is reused and one at 10 is not; the fix is discarded when no
    // candidate survived.
    return JupyterCellImportQuickFix(quickFix, pyFile, insertBefore, TextRange(jupyterCellHeader.endOffset, jupyterCellEndOffset))
      .apply { if (candidates.isEmpty()) return null }
  }
}
