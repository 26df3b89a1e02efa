// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellByOffset
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

object NotebookDataContext {
  /** The cell that holds the caret of the context's editor. */
  @JvmStatic
  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    dataContext.getData(CommonDataKeys.EDITOR)?.let { it.getCellByOffset(it.caretModel.offset) }
}
