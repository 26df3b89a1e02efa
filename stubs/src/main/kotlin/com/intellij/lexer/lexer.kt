// Stand-in for the host (IDE platform): called members only.
package com.intellij.lexer

/** Splits text into tokens; [tokenType] is null past the last one. */
abstract class Lexer {
  abstract fun start(buffer: CharSequence)
  abstract val tokenType: Any?
  abstract val tokenStart: Int
  abstract val tokenText: String
  abstract fun advance()
}
