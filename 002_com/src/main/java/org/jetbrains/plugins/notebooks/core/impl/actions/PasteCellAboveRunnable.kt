/*
 * Paste-above action: pasteCell runs with UP inside a write command named after the action's
 * template text, because it edits the Document. Nothing happens without a project.
 */
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.util.ThrowableRunnable
import org.jetbrains.plugins.notebooks.jupyter.actions.ActionDestination

/**
 * Adapts pasteCell to WriteCommandAction's ThrowableRunnable; the call site fixes T as
 * RuntimeException.
 */
private class PasteCellAboveRunnable<T : Throwable>(private val event: AnActionEvent) : ThrowableRunnable<T> {
  override fun run() = pasteCell(event, ActionDestination.UP)
}

/** Pastes the clipboard text as new cells above the caret's cell, as one command. */
internal class NotebookPasteCellAboveAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run(PasteCellAboveRunnable<RuntimeException>(event))
  }
}
