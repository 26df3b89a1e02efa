/*
 * Turns Python stack-trace lines that point into notebook cells into hyperlinks that jump to the
 * referenced cell line.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAware
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.error.PythonStacktraceUtils

internal class PythonLinkFilter(val editor: EditorImpl) : Filter, DumbAware, Disposable {
  private val backedNotebookVirtualFile = getNotebook(editor)

  val notebook = backedNotebookVirtualFile.getNotebook()

  override fun dispose() {}

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // Lines that the stack-trace helper cannot parse return null and stay plain text.
    val info = PythonStacktraceUtils.linkifyStackLine(line, entireLength) ?: return null

    // highlightRange is inclusive, so one is added to its last index to give the exclusive end
    // offset that the filter result expects.
    return Filter.Result(
      info.highlightRange.first,
      info.highlightRange.last + 1,
      JupyterCellHyperlinkInfo(info.runCount, info.cellLine, this))
  }
}
