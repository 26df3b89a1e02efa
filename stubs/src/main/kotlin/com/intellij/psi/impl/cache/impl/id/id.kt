// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.impl.cache.impl.id

import com.intellij.util.indexing.FileContent

/** One word of the id index. */
data class IdIndexEntry(val word: String, val caseSensitive: Boolean)

/** An id indexer built on a lexer: word to occurrence mask. */
interface LexingIdIndexer {
  fun map(inputData: FileContent): Map<IdIndexEntry, Int>
}
