// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.impl.cache.impl

import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys

/** Collects the words a filter lexer reports (with their occurrence masks) and the TODO patterns in comments. */
class OccurrenceConsumer {
  val ids = LinkedHashMap<IdIndexEntry, Int>()
  val todos = LinkedHashMap<TodoIndexEntry, Int>()

  fun addOccurrence(text: CharSequence, start: Int, end: Int, occurrenceMask: Int) {
    val entry = IdIndexEntry(text.subSequence(start, end).toString(), true)
    ids[entry] = (ids[entry] ?: 0) or occurrenceMask
  }

  /** Counts the default TODO patterns ("todo" and "fixme" as whole words, any case) in a comment. */
  fun scanTodo(text: CharSequence, start: Int, end: Int) {
    val comment = text.subSequence(start, end)
    for ((pattern, regex) in TODO_PATTERNS) {
      val count = regex.findAll(comment).count()
      if (count > 0) {
        val entry = TodoIndexEntry(pattern, false)
        todos[entry] = (todos[entry] ?: 0) + count
      }
    }
  }

  private companion object {
    val TODO_PATTERNS = listOf("\\btodo\\b.*", "\\bfixme\\b.*").map { it to Regex(it, RegexOption.IGNORE_CASE) }
  }
}

interface IdAndToDoScannerBasedOnFilterLexer {
  fun createLexer(consumer: OccurrenceConsumer): Lexer
}

object BaseFilterLexerUtil {
  @JvmStatic
  fun calcIdEntries(content: FileContent, scanner: IdAndToDoScannerBasedOnFilterLexer): Map<IdIndexEntry, Int> = scan(content, scanner).ids

  @JvmStatic
  fun calcTodoEntries(content: FileContent, scanner: IdAndToDoScannerBasedOnFilterLexer): Map<TodoIndexEntry, Int> = scan(content, scanner).todos

  /** Runs the scanner's lexer over the indexed text (FILE_TEXT_CONTENT_KEY when set); the lexer feeds the consumer. */
  private fun scan(content: FileContent, scanner: IdAndToDoScannerBasedOnFilterLexer): OccurrenceConsumer {
    val consumer = OccurrenceConsumer()
    val lexer = scanner.createLexer(consumer)
    lexer.start(content.getUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY) ?: content.contentAsText)
    while (lexer.tokenType != null) lexer.advance()
    return consumer
  }
}
