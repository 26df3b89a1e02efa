package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellExtension

/** The Markdown part of a cell: whether its rendered text is folded away. */
class MarkdownEditorCell(val cell: EditorCell) : EditorCellExtension {
  @Volatile
  var isFolded: Boolean = false
    private set

  fun fold() { isFolded = true }

  fun unfold() { isFolded = false }
}
