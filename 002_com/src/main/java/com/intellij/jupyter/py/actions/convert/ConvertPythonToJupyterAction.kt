package com.intellij.jupyter.py.actions.convert

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookCellLinesEditHelper
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.convert.ConvertAction
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLinesProvider
import org.jetbrains.plugins.notebooks.visualization.getLineText

class ConvertPythonToJupyterAction: ConvertAction() {
  override val sourceLanguage: Language = PythonLanguage.INSTANCE
  override val targetLanguage: Language = JupyterLanguage

  override fun loadContents(virtualFile: VirtualFile): NotebookCellsContents? {
    val document = virtualFile.findDocument() ?: DocumentImpl(virtualFile.readText())
    val ranges = NotebookCellLinesProvider.forLanguage(sourceLanguage)?.makeIntervals(document) ?: return null
    // Cells are rebuilt and joined with "\n", and each cell's marker line is replaced by a header;
    // the text before the first marker keeps all its lines under a "#%%" header. Example: a cell
    // whose first line starts with one of FIRST_MARKERS and contains "md", followed by "# Title",
    // becomes "#%% md" and "Title". A cell without "md" on its first line keeps its other lines
    // unchanged under "#%%".
    val text = ranges.joinToString("\n") { range ->
      val lineTexts = range.lines.map { document.getLineText(it) }
      val hasMarker = PythonIntervalsGenerator.FIRST_MARKERS.any { lineTexts.first().startsWith(it) }
      // Markdown cells get an "md" header and lose the comment prefix on their lines
      val header = if (document.getLineText(range.lines.first).let { line -> PythonIntervalsGenerator.FIRST_MARKERS.any { line.startsWith(it) } && "md" in line }) "#%% md" else "#%%"
      (listOf(header) + lineTexts.drop(if (hasMarker) 1 else 0).map { if (header == "#%% md") it.removePrefix("# ") else it }).joinToString("\n")
    }
    return NotebookCellsContents(text, ranges, language = sourceLanguage)
  }

  override fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project?) {
    // Without a project the PSI lookups below can't run, so nothing is written.
    project ?: return
    val helper = NotebookCellLinesEditHelper.forLanguage(targetLanguage) ?: return
    // The result goes into the notebook file backed by virtualFile; if there is none, nothing is
    // written.
    val file = BackedNotebookVirtualFile.find(virtualFile)?.file ?: return
    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
    val document = psiDocumentManager.getDocument(psiFile) ?: return
    val text = helper.makeInsertedCells(content, at = 0)
    document.setText(text)
    // Commit before saving so the PSI matches the new text.
    psiDocumentManager.commitDocument(document)
    FileDocumentManager.getInstance().saveDocument(document)
  }

  override fun getFile(e: AnActionEvent): VirtualFile? {
    val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return null
    // Exactly one selected file is required; any other selection gives null.
    val file = files.singleOrNull() ?: return null
    return file.takeIf { (it.fileType as? LanguageFileType)?.language == sourceLanguage }
  }

  override fun isSupported(e: AnActionEvent): Boolean {
    return e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == PythonFileType.INSTANCE.defaultExtension
  }
}
