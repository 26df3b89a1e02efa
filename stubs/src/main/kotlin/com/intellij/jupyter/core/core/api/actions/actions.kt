// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

/** How a notebook editor's text writes cells: the marker line that starts each kind. */
class NotebookCellLinesEditHelper private constructor() {
  fun markerOf(type: NotebookCellLines.CellType): String = when (type) {
    NotebookCellLines.CellType.CODE -> "#%%"
    NotebookCellLines.CellType.MARKDOWN -> "#%% md"
    NotebookCellLines.CellType.RAW -> "#%% raw"
  }

  companion object {
    private val instance = NotebookCellLinesEditHelper()

    @JvmStatic
    fun get(editor: Editor): NotebookCellLinesEditHelper = instance
  }
}
