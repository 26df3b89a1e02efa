/*
 * Copies the text of the selected notebook cells, reading the editor from the action event and the
 * selection from that editor's cell selection model.
 */
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.plugins.notebooks.editor.getCellSelectionModel
import org.jetbrains.plugins.notebooks.jupyter.actions.getEditor

internal class NotebookCopyCellAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.getEditor() ?: return
    val model = try {
      editor.getCellSelectionModel()
    }
    catch (err: NoClassDefFoundError) {
      // Outside unit-test mode, a missing class means no selection model and the action quietly
      // does nothing.
      if (ApplicationManager.getApplication().isUnitTestMode) throw err
      null
    }
    ?: return
    val document = editor.document

    copyCellsText(document, model.selectedCells)
  }
}
