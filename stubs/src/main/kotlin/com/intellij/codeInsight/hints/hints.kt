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

/** A hint [text] shown at [offset]. */
data class InlayInfo(val text: String, val offset: Int)

/** A switch of a hints provider; it holds its value once set, else [defaultValue]. */
class Option(val id: String, val name: String, val defaultValue: Boolean) {
  private var value: Boolean? = null
  fun get(): Boolean = value ?: defaultValue
  fun set(value: Boolean) { this.value = value }
}

/** What the hints at an element can be turned off by. */
sealed class HintInfo {
  class OptionInfo(val option: Option) : HintInfo()
}

/** The `codeInsight.parameterNameHints` extension of a language. */
interface InlayParameterHintsProvider {
  fun getParameterHints(element: PsiElement): List<InlayInfo>
  fun getHintInfo(element: PsiElement): HintInfo?
  fun getDefaultBlackList(): Set<String>
  fun isBlackListSupported(): Boolean
  fun getSupportedOptions(): List<Option>
}
