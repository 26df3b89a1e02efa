package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.jetbrains.python.codeInsight.imports.AutoImportHintAction
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix

/**
 * The editor-hint form of a cell-local import fix, ranked TOP like the fix itself.
 */
internal class TopPriorityAutoImportHintAction(delegate: AutoImportQuickFix) : AutoImportHintAction(delegate), PriorityAction {
  override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.TOP
}
