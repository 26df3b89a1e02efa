/*
 * Listener that ends a caret highlighter's lifetime once that highlighter leaves the markup model,
 * then disposes its own registration. Removals of any other highlighter are ignored.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class RemoteCaretHighlighterServiceShowFromLocalCaret1(private val caretHighlighter: RangeHighlighterEx, private val highlighterLifetime: LifetimeDefinition, private val listenerDisposable: Disposable) : MarkupModelListener {
  override fun afterRemoved(highlighter: RangeHighlighterEx) {
    if (highlighter == caretHighlighter) {
      highlighterLifetime.terminate()
      // Disposing after terminate stops this listener, so it reacts to the removal only once and
      // is not left attached.
      Disposer.dispose(listenerDisposable)
    }
  }

}
