package com.intellij.jupyter.py.index

import com.intellij.lexer.Lexer
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys
import com.jetbrains.python.createPyIndexingLexer
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile

class JupyterTodoIndexer : LexerBasedTodoIndexer() {
  override fun createLexer(consumer: OccurrenceConsumer): Lexer = createPyIndexingLexer(consumer)
  override fun map(inputData: FileContent): Map<TodoIndexEntry, Int> = when {
    !JupyterIndexRegistry.isEnabled() -> emptyMap()
    inputData.file !is NotebookVirtualFile && inputData.file.getUserData(BackFileViewProvider.FRONT_FILE_KEY) != null -> emptyMap()
    else -> {
      val source = JupyterFileUtils.getSourceForIndex(inputData) ?: return emptyMap()
      // As in the id indexer, the chosen source is stored as the file text before lexing.
      inputData.putUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY, source)
      BaseFilterLexerUtil.calcTodoEntries(inputData, this)
    }
  }
}
