// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.impl.cache.impl.todo

import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer
import com.intellij.util.indexing.FileContent

/** One TODO pattern of the TODO index. */
data class TodoIndexEntry(val pattern: String, val caseSensitive: Boolean)

/** A TODO indexer built on a lexer: pattern to number of occurrences in comments. */
abstract class LexerBasedTodoIndexer : IdAndToDoScannerBasedOnFilterLexer {
  open fun map(inputData: FileContent): Map<TodoIndexEntry, Int> = BaseFilterLexerUtil.calcTodoEntries(inputData, this)
}
