/*
 * Builds the identifier index for Jupyter notebooks by running the Python indexing lexer over the
 * source chosen by JupyterFileUtils. A file without such source, for instance while indexing is
 * disabled, gets an empty map.
 */
package com.intellij.jupyter.py.index

import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys
import com.jetbrains.python.createPyIndexingLexer

private class JupyterIdIndexer : LexingIdIndexer, IdAndToDoScannerBasedOnFilterLexer {
  override fun map(inputData: FileContent): Map<IdIndexEntry, Int> {
    val source = JupyterFileUtils.getSourceForIndex(inputData) ?: return emptyMap()
    // The chosen source is stored under the file-text key before calcIdEntries runs, so lexing
    // reads it as the file's text.
    inputData.putUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY, source)
    return BaseFilterLexerUtil.calcIdEntries(inputData, this)
  }

  override fun createLexer(consumer: OccurrenceConsumer): Lexer = createPyIndexingLexer(consumer)
}
