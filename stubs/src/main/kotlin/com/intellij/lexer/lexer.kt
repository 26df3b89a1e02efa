// Stand-in for the host (IDE platform): called members only.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

/** Splits a text into tokens: start, then read tokenType/tokenStart/tokenEnd and advance until tokenType is null. */
abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  fun start(buffer: CharSequence) = start(buffer, 0, buffer.length, 0)
  abstract val bufferSequence: CharSequence
  abstract val tokenType: IElementType?
  abstract val tokenStart: Int
  abstract val tokenEnd: Int
  val tokenText: String get() = bufferSequence.subSequence(tokenStart, tokenEnd).toString()
  abstract fun advance()
}
