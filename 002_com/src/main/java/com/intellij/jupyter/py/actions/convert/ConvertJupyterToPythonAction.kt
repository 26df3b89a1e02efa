/*
 * Converts a Jupyter notebook in the Python dialect into a plain Python script. getFile resolves
 * the selection to a NotebookVirtualFile: the file itself, the notebook linked to a backing file,
 * or one built by parsing the file's text. loadContents splits that file's document into cell
 * intervals using the Jupyter cell-lines provider. writeContents renders those cells with the
 * Python edit helper and overwrites the file's text.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.py.index.JupyterFileUtils
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.readText
import com.intellij.openapi.vfs.writeText
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookCellLinesEditHelper
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.convert.ConvertAction
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLinesProvider

class ConvertJupyterToPythonAction: ConvertAction() {
  override val sourceLanguage: Language = JupyterLanguage
  override val targetLanguage: Language = PythonLanguage.INSTANCE

  override fun isSupported(e: AnActionEvent): Boolean {
    return e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == JupyterFileType.defaultExtension
  }

  override fun getFile(e: AnActionEvent): VirtualFile? {
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    // A backing file reaches its notebook view through the FRONT_FILE_KEY user data.
    val nbFile = file as? NotebookVirtualFile
                 ?: file.getUserData(BackFileViewProvider.FRONT_FILE_KEY) as? NotebookVirtualFile
    // Falls back to parsing the raw text when no notebook is attached. A null parse result fails
    // the dialect check below, so getFile returns null.
    val notebook = nbFile?.notebook ?: JupyterFileUtils.readNotebook(file.name, file.readText())
    if (notebook?.language !is JupyterPyDialect) return null
    // Wraps a plain file only when no notebook file already exists.
    return nbFile ?: NotebookVirtualFile(file, notebook)
  }

  override fun loadContents(virtualFile: VirtualFile): NotebookCellsContents? {
    val notebookVirtualFile = virtualFile as NotebookVirtualFile
    // Uses the open document when there is one. Otherwise it builds a detached document from the
    // file's text.
    val document = notebookVirtualFile.findDocument() ?: DocumentImpl(notebookVirtualFile.readText())
    // Returns null when no cell-lines provider is registered for the Jupyter language.
    val ranges = NotebookCellLinesProvider.forLanguage(sourceLanguage)?.makeIntervals(document) ?: return null
    return NotebookCellsContents(document.text, ranges, language = sourceLanguage)
  }

  override fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project?) {
    // Writes nothing when Python has no edit helper.
    val helper = NotebookCellLinesEditHelper.forLanguage(targetLanguage) ?: return
    val text = helper.makeInsertedCells(content, at = 0)
    virtualFile.writeText(text)
  }
}
