package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import org.jetbrains.plugins.notebooks.jupyter.actions.ActionDestination
import org.jetbrains.plugins.notebooks.jupyter.actions.getEditor

/** Grows (or, past the primary cell, shrinks) the cell selection upward. */
internal class NotebookExpandCellSelectionUpAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    expandSelection(event.getEditor() ?: return, ActionDestination.UP)
  }
}

/** Grows (or, past the primary cell, shrinks) the cell selection downward. */
internal class NotebookExpandCellSelectionDownAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    expandSelection(event.getEditor() ?: return, ActionDestination.DOWN)
  }
}
