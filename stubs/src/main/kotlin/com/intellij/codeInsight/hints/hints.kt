// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.hints

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

object InlayHintsUtils {
  /** The element's range less the blank lines and comment lines it starts with. */
  @JvmStatic
  fun getTextRangeWithoutLeadingCommentsAndWhitespaces(element: PsiElement): TextRange {
    val text = element.text
    var skip = 0
    while (skip < text.length) {
      val c = text[skip]
      if (c.isWhitespace()) skip++
      else if (c == '#') { val eol = text.indexOf('\n', skip); skip = if (eol < 0) text.length else eol + 1 }
      else break
    }
    return TextRange(element.textRange.startOffset + minOf(skip, text.length), element.textRange.endOffset)
  }
}
