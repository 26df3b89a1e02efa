// Stand-in for the host (IDE platform, code insight): called members only.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

object TargetElementUtil {
  /** An offset just after a word, and not on one, is moved back onto the word. */
  @JvmStatic
  fun adjustOffset(file: PsiFile?, document: Document, offset: Int): Int {
    val text = document.charsSequence
    fun word(i: Int) = i in text.indices && Character.isJavaIdentifierPart(text[i])
    return if (!word(offset) && word(offset - 1)) offset - 1 else offset
  }
}
