/*
 * Action that passes "run all above" to the run-actions handler for the notebook file's language.
 */
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent

class NotebookRunAllAboveAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) = withRunActionsHandler(event) { handler, e -> handler.runAllAbove(e) }
}
