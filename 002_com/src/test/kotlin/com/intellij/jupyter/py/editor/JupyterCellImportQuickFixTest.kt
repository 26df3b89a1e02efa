/*
 * Tests the quick fixes that import an unresolved name into the notebook cell where it is used.
 * Notebook builds a project with a notebook and a helpers.py module that defines mean. fixes seeds
 * the list with the Python plug-in's own import fix and its hint action, then lets every
 * registered PyUnresolvedReferenceQuickFixProvider append its fixes. The tests apply a fix and
 * compare the notebook text, whose cells appear behind "#%%" markers.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.codeInsight.imports.AutoImportHintAction
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.inspections.PyUnresolvedReferenceQuickFixProvider
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyImportElement
import com.jetbrains.python.psi.PyReferenceExpression
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class JupyterCellImportQuickFixTest {
  /**
   * Properties start in declaration order, so the project opens and the notebook is written before
   * the init block writes helpers.py and loads it as PSI.
   */
  private class Notebook(dir: Path, vararg cells: String) {
    val project = standin.host.Host.openProject(dir.toString())
    val helpers: PyFile
    /**
     * Each cell becomes a code cell whose source has its newlines escaped as "\n" inside the JSON
     * string.
     */
    val file = NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(Files.writeString(dir.resolve("n.ipynb"),
      """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "python3", "language": "python"}}, "cells": [""" +
      cells.joinToString { """{"cell_type": "code", "source": "${it.replace("\n", "\\n")}", "outputs": []}""" } + "]}").toString())!!

    init {
      Files.writeString(dir.resolve("helpers.py"), "def mean(xs):\n    return sum(xs) / len(xs)\n")
      helpers = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("helpers.py"))!!) as PyFile
    }

    /**
     * A getter, so the Python view of the notebook is looked up again after a fix edits the
     * document.
     */
    val code get() = PsiManager.getInstance(project).findViewProvider(file)!!.getPsi(JupyterPyDialect)!!
    val text get() = FileDocumentManager.getInstance().getDocument(file)!!.text.trimEnd()
    /**
     * Takes the last reference named mean in the notebook's Python code, which is the use to be
     * imported.
     */
    fun mean() = PsiTreeUtil.findChildrenOfType(code, PyReferenceExpression::class.java).last { it.name == "mean" }
    fun import(name: String) = PsiTreeUtil.findChildrenOfType(code, PyImportElement::class.java).single { it.visibleName == name }

    /** The Python plug-in's fixes for the unresolved name, after every registered provider has added its own. */
    fun fixes(importElement: PyImportElement?): List<LocalQuickFix> {
      // The seed fix offers helpers.mean as the candidate. The given import element, when
      // non-null, is the existing import the fix may extend.
      val donor = AutoImportQuickFix(mean(), mean().reference.javaClass, "mean", false)
        .apply { addImport(helpers.topLevelFunctions.single(), helpers, importElement, null, null) }
      // The first two entries are the seed and its hint, so anything at index 2 or later comes
      // from the providers.
      val fixes = mutableListOf<LocalQuickFix>(donor, AutoImportHintAction(donor))
      PyUnresolvedReferenceQuickFixProvider.EP_NAME.extensionList.forEach { it.registerQuickFixes(mean().reference, fixes) }
      return fixes
    }

    fun apply(fix: LocalQuickFix) = fix.applyFix(project, object : ProblemDescriptor { override val psiElement = mean() })
  }

  @Test
  fun `an unresolved name in a cell gets TOP fixes that import it at the top of that cell`(@TempDir dir: Path) {
    val notebook = Notebook(dir, "import os", "x = [1]\nprint(mean(x))")
    val fixes = notebook.fixes(null)
    assertEquals(4, fixes.size)
    // With four fixes in total, the providers added exactly two: a cell-scoped import fix and its
    // hint.
    val (cellFix, hint) = fixes.drop(2)
    assertEquals("Import 'helpers.mean' in the current cell", (cellFix as AutoImportQuickFix).getText())
    assertEquals(listOf(PriorityAction.Priority.TOP, PriorityAction.Priority.TOP), listOf(cellFix, hint).map { (it as PriorityAction).getPriority() })
    notebook.apply(hint)
    // The new import lands at the top of the second cell, under its marker, and the first cell
    // stays as it was.
    assertEquals("#%%\nimport os\n#%%\nfrom helpers import mean\nx = [1]\nprint(mean(x))", notebook.text)
  }

  @Test
  fun `an existing import is reused only when it lies in the same cell`(@TempDir dir: Path) {
    val inCell = Notebook(dir.resolve("a").also { Files.createDirectories(it) }, "x = 1", "from helpers import median\nmean([1])")
    // Index 2 is the first fix the providers added.
    inCell.apply(inCell.fixes(inCell.import("median"))[2])
    // The existing "from helpers import median" in the same cell is extended with mean.
    assertEquals("#%%\nx = 1\n#%%\nfrom helpers import median, mean\nmean([1])", inCell.text)

    val elsewhere = Notebook(dir.resolve("b").also { Files.createDirectories(it) }, "from helpers import median", "mean([1])")
    elsewhere.apply(elsewhere.fixes(elsewhere.import("median"))[2])
    // The import in the first cell is left alone, and the second cell gets its own import line.
    assertEquals("#%%\nfrom helpers import median\n#%%\nfrom helpers import mean\nmean([1])", elsewhere.text)
  }
}
