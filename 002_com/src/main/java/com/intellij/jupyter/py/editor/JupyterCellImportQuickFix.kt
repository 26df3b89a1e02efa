/*
 * Wraps an existing auto-import quick fix so the import lands inside the current Jupyter cell
 * instead of at the top of the file. The constructor copies the start element, reference type,
 * name and qualified-import flag from the donor fix. The init block then re-adds only the donor's
 * candidates that can be imported within the cell. createAction anchors the import on the element
 * held by the smart pointer, and the top priority sorts this fix above the donor.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.startOffset
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.codeInsight.imports.ImportFromExistingAction
import com.jetbrains.python.psi.resolve.QualifiedNameFinder
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle

internal class JupyterCellImportQuickFix(quickFix: AutoImportQuickFix,
                                        pyFile: PsiFile,
                                        insertBefore: PsiElement,
                                        jupyterCellRange: TextRange) : AutoImportQuickFix(quickFix.startElement,
                                                                                          quickFix.referenceType,
                                                                                          quickFix.nameToImport,
                                                                                          quickFix.isUseQualifiedImport), PriorityAction {

  /**
   * A smart pointer keeps the anchor valid across reparses between creation and invocation; if the
   * element is gone, createAction returns null and no action is built.
   */
  private val insertBefore = SmartPointerManager.getInstance(pyFile.project).createSmartPsiElementPointer(insertBefore)

  override fun getFamilyName(): String = JupyterBundle.message("intention.import.in.current.cell.familyname")
  /**
   * The name appears only when exactly one candidate remains; with zero or several candidates the
   * generic text is used.
   */
  override fun getText(): String = candidates.singleOrNull()?.presentableText?.let { JupyterBundle.message("intention.import.in.current.cell.text", it) }
    ?: JupyterBundle.message("intention.import.this.name.in.current.cell.text")

  init {
    for (candidate in quickFix.candidates) {

      // Candidates lacking an importable element or a file are dropped, so the final candidate
      // list can end up empty.
      val importable = candidate.importable ?: continue
      val file = candidate.file ?: continue
      // An existing import can only be reused if it lies inside the current cell
      val importElement = candidate.importElement?.takeIf { jupyterCellRange.contains(it.startOffset) }

      when {
        // Reuses the in-cell import statement, so no import path is passed.
        importElement != null -> addImport(importable, file, importElement, null, candidate.asName)

        else -> {
          // Prefers the candidate's own path and otherwise computes a canonical path relative to
          // pyFile; a candidate with neither is skipped.
          val importPath = candidate.path ?: QualifiedNameFinder.findCanonicalImportPath(importable, pyFile) ?: continue
          addImport(importable, file, null, importPath, candidate.asName)
        }
      }
    }
  }

  /**
   * insertBefore is the first non-whitespace element after the cell header, so the new import is
   * placed at the top of the cell.
   */
  override fun createAction(): ImportFromExistingAction? = insertBefore.element?.let { ImportFromExistingAction(startElement, candidates, nameToImport, it, isUseQualifiedImport, false) }

  override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.TOP
}
