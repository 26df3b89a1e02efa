/*
 * Clears the outputs and execution count of every code cell in the notebook open in the event's
 * editor, after first recording its scroll position. Marking the scroll position is best effort: a
 * NoClassDefFoundError from it is rethrown only in unit-test mode. All cell edits happen inside
 * one write action.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import org.jetbrains.plugins.notebooks.jupyter.JupyterCustomizer
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.editor.outputs.impl.markScrollingPosition

class JupyterClearOutputsAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val executionData = getJupyterExecutionData(event) ?: return
    val project = event.project ?: return
    val jupyterFile = executionData.notebookVirtualFile

    try {
      markScrollingPosition(jupyterFile.originFile, project)
    }
    catch (err: NoClassDefFoundError) {
      val application = ApplicationManager.getApplication()
      if (application.isUnitTestMode) {
        throw err
      }
      // Outside of unit tests a failure to mark the scrolling position is ignored.
    }

    WriteAction.run<RuntimeException> {
      // The index given to the customizer is the cell's position in the full cell list, so
      // non-code cells still count; for example, a code cell after one markdown cell is reported
      // as index 1.
      jupyterFile.notebook.cells.asSequence().forEachIndexed { index, cell ->
        if (cell.cellType == JupyterCellType.CODE) {
          cell.outputs = null
          cell.executionCount = null
          JupyterCustomizer.getInstance().onOutputCleared(jupyterFile, project, index)
        }
      }
    }
  }
}
