/*
 * Cuts the selected notebook cells by copying their text and then removing them, all in one write
 * command named after the action's template text. If every cell in the document was selected, the
 * first cell's output is also cleared. The action does nothing when there is no editor, no
 * selection model or no project.
 */
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import org.jetbrains.plugins.notebooks.editor.NotebookCellLines
import org.jetbrains.plugins.notebooks.editor.getCellSelectionModel
import org.jetbrains.plugins.notebooks.jupyter.actions.getEditor

internal class NotebookCutCellAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.getEditor() ?: return
    val model = try {
      editor.getCellSelectionModel()
    }
    catch (err: NoClassDefFoundError) {
      // Tests rethrow the error so it surfaces instead of silently doing nothing.
      if (ApplicationManager.getApplication().isUnitTestMode) throw err
      null
    }
    ?: return

    event.project?.let { project ->
      WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
        val selectedCells = model.selectedCells
        // This check has to run before removeCells changes the cell count; for example, 3 selected
        // out of 3 intervals gives true.
        val allDocumentCellsWereSelected = selectedCells.size == NotebookCellLines.get(editor).intervalsCount

        copyCellsText(editor.document, selectedCells)
        removeCells(editor, selectedCells)
        if (allDocumentCellsWereSelected) {
          clearFirstCellOutput(editor, event)
        }
      }
    }
  }
}
