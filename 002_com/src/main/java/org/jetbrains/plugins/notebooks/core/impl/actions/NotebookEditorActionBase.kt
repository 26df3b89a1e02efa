package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import org.jetbrains.plugins.notebooks.jupyter.actions.getJupyterExecutionData

/** An action on the cells of the notebook shown in the editor; it is enabled only there. */
abstract class NotebookEditorActionBase : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getJupyterExecutionData() != null
  }
}
