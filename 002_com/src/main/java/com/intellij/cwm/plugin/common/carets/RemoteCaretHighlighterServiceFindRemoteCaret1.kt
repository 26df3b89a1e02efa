/*
 * Predicate over highlighters that stores in the shared ref the first one drawn by a
 * RemoteCaretHighlighterRenderer whose shouldShow() is true.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import kotlin.jvm.internal.Ref

internal class RemoteCaretHighlighterServiceFindRemoteCaret1(private val h: Ref.ObjectRef<RangeHighlighterEx>) : (RangeHighlighterEx) -> Boolean {
  override fun invoke(it: RangeHighlighterEx): Boolean {
    val customRenderer = it.customRenderer
    if ((customRenderer is RemoteCaretHighlighterRenderer) && customRenderer.shouldShow()) {
      h.element = it
      /** Drop iteration */
      return false
    }
    // Highlighters with another renderer, or a remote caret renderer that should not show, return
    // true so the search moves on.
    return true
  }

}
