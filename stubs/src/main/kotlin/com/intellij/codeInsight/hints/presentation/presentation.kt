// Stand-in for the host (IDE platform, inlay hints): called members only.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.Icon

/** A piece of an inlay: its width, and what a click on it does. */
interface InlayPresentation {
  val width: Int
  fun mouseClicked(event: MouseEvent?, translated: Point) {}
}

/** Builds inlay pieces; a click on a composed piece reaches the click handlers inside it. */
class PresentationFactory(val editor: Editor) {
  private class Piece(override val width: Int, val parts: List<InlayPresentation> = emptyList(),
                      val onClick: ((MouseEvent?, Point) -> Unit)? = null) : InlayPresentation {
    override fun mouseClicked(event: MouseEvent?, translated: Point) {
      onClick?.invoke(event, translated)
      parts.forEach { it.mouseClicked(event, translated) }
    }
  }

  fun icon(icon: Icon): InlayPresentation = Piece(icon.iconWidth)
  fun smallText(text: String): InlayPresentation = Piece(text.length * 7)
  fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation =
    Piece(base.width + left + right, listOf(base))
  fun seq(vararg presentations: InlayPresentation): InlayPresentation = Piece(presentations.sumOf { it.width }, presentations.toList())
  fun roundWithBackgroundAndSmallInset(base: InlayPresentation): InlayPresentation = Piece(base.width + 6, listOf(base))
  fun referenceOnHover(base: InlayPresentation, clickListener: (MouseEvent?, Point) -> Unit): InlayPresentation =
    Piece(base.width, listOf(base), clickListener)
  fun withCursorOnHover(base: InlayPresentation, cursor: Cursor): InlayPresentation = Piece(base.width, listOf(base))
}

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(): Int = presentation.width
}
