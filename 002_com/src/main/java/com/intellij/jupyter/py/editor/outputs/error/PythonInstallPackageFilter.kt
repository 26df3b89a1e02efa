/*
 * Finds ModuleNotFoundError lines in output text and attaches an install button for the missing
 * module.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAware
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook

internal class PythonInstallPackageFilter(val editor: EditorImpl) : Filter, DumbAware, Disposable {
  private val backedNotebookVirtualFile = getNotebook(editor)
  val notebook = backedNotebookVirtualFile.getNotebook()

  override fun dispose() {}

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    if (!line.startsWith("ModuleNotFoundError: No module named '")) return null
    // entireLength minus the line's length is where the line starts; adding 20, the length of
    // "ModuleNotFoundError:", places the button just after the colon.
    val startOffset = entireLength - line.length + 20
    // For "...named 'numpy'" this yields numpy; with no closing quote every character is dropped
    // and the name is empty.
    val packageName = line.removePrefix("ModuleNotFoundError: No module named '").dropLastWhile { it != '\'' }.dropLast(1)
    val item = InstallPackageButtonItem(editor, startOffset, packageName)
    return Filter.Result(mutableListOf(item))
  }
}
