/*
 * Action shown with the gutter unfold icon; running it unfolds the bound cell through its Markdown
 * extension.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.icons.AllIcons
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class UnfoldAction(private val cell: EditorCell) : AnAction(AllIcons.Gutter.Unfold) {
  override fun actionPerformed(e: AnActionEvent) {
    // The event is ignored; without a MarkdownEditorCell extension the call is skipped and nothing
    // happens.
    cell.getExtension(MarkdownEditorCell::class)?.unfold()
  }
}
