/*
 * Checks that FoldAction and UnfoldAction switch the fold state of the MarkdownEditorCell
 * extension registered on an EditorCell, and that folding a cell without that extension completes
 * without throwing.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkdownFoldActionsTest {
  /**
   * Shared by every action call; its data context answers null for every key.
   */
  private val event = AnActionEvent(DataContext { null }, Presentation(), "gutter")

  @Test
  fun `the gutter actions fold and unfold a Markdown cell, and leave other cells alone`() {
    val cell = EditorCell()
    // The extension is registered on the cell under MarkdownEditorCell::class, and `also` hands
    // back the same object so the test can read isFolded.
    val markdown = MarkdownEditorCell(cell).also { cell.addExtension(MarkdownEditorCell::class, it) }
    FoldAction(cell).actionPerformed(event)
    assertTrue(markdown.isFolded)
    UnfoldAction(cell).actionPerformed(event)
    assertFalse(markdown.isFolded)
    // No assertion: the test only requires that folding a plain cell with no Markdown extension
    // does not throw.
    FoldAction(EditorCell()).actionPerformed(event)
  }
}
