// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.LocalTimeCounter

/** Text with lines; offsets count characters from 0. Each change takes a new modification stamp. */
open class Document(text: CharSequence) : UserDataHolderBase() {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.editor.event.DocumentListener>()
  var text: String = text.toString()
    private set(value) {
      field = value
      modificationStamp = LocalTimeCounter.currentTime()
      listeners.forEach { it.documentChanged(com.intellij.openapi.editor.event.DocumentEvent(this)) }
    }
  var modificationStamp: Long = LocalTimeCounter.currentTime()
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val lineCount: Int get() = text.count { it == '\n' } + 1

  fun setText(newText: CharSequence) { text = newText.toString() }
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener) { listeners += listener }
  fun insertString(offset: Int, s: CharSequence) { text = text.substring(0, offset) + s + text.substring(offset) }
  fun deleteString(start: Int, end: Int) { text = text.substring(0, start) + text.substring(end) }
  fun replaceString(start: Int, end: Int, s: CharSequence) { text = text.substring(0, start) + s + text.substring(end) }
  fun getLineNumber(offset: Int): Int = (0 until minOf(offset, textLength)).count { text[it] == '\n' }
  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }
  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) textLength else it }
}

data class LogicalPosition(val line: Int, val column: Int)

/** An editor showing a [document]; one caret, kept as an offset. */
open class Editor(val document: Document, val project: Project?) : UserDataHolderBase() {
  val caretModel: CaretModel = CaretModel()
  /** The file whose document this editor shows. */
  open val virtualFile: VirtualFile? get() = FileDocumentManager.getInstance().getFile(document)

  inner class CaretModel {
    var offset: Int = 0
      private set
    val primaryCaret: Caret get() = Caret(this@Editor)
    fun moveToOffset(offset: Int) { this.offset = offset }
    /** The stand-in keeps one caret only. */
    fun removeSecondaryCarets() {}
  }
}

/** A caret of an editor: the editor's one caret. */
class Caret(val editor: Editor) {
  val logicalPosition: LogicalPosition
    get() = editor.document.let { d -> d.getLineNumber(editor.caretModel.offset).let { LogicalPosition(it, editor.caretModel.offset - d.getLineStartOffset(it)) } }

  fun moveToLogicalPosition(position: LogicalPosition) = editor.document.let { d ->
    editor.caretModel.moveToOffset(minOf(d.getLineStartOffset(position.line) + position.column, d.getLineEndOffset(position.line)))
  }
}
