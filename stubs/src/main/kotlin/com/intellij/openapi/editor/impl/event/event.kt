// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
  fun afterRemoved(highlighter: RangeHighlighterEx) {}
}
