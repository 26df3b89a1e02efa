/*
 * Action shown with the gutter fold icon; running it folds the bound cell through its Markdown
 * extension.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.icons.AllIcons
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class FoldAction(private val cell: EditorCell) : AnAction(AllIcons.Gutter.Fold) {
  override fun actionPerformed(e: AnActionEvent) {
    // A cell with no MarkdownEditorCell extension yields null here, so the action then does
    // nothing.
    cell.getExtension(MarkdownEditorCell::class)?.fold()
  }
}
