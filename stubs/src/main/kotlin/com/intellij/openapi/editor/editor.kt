// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.util.UserDataHolderBase

/** Text with lines; offsets count characters from 0. */
open class Document(text: CharSequence) : UserDataHolderBase() {
  var text: String = text.toString()
    private set
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val lineCount: Int get() = text.count { it == '\n' } + 1

  fun setText(newText: CharSequence) { text = newText.toString() }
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

/** An editor showing a [document]; the caret is an offset. */
open class Editor(val document: Document, val project: Project?) : UserDataHolderBase() {
  val caretModel: CaretModel = CaretModel()
  val virtualFile: VirtualFile? get() = FileDocumentManager.getInstance().getFile(document)

  class CaretModel {
    var offset: Int = 0
      private set
    fun moveToOffset(offset: Int) { this.offset = offset }
  }
}

/** The open editors. */
class EditorFactory private constructor() {
  private val editors = java.util.concurrent.CopyOnWriteArrayList<Editor>()

  fun createEditor(document: Document, project: Project?): Editor = Editor(document, project).also { editors += it }
  fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()
  fun releaseEditor(editor: Editor) { editors.remove(editor) }

  companion object {
    private val instance = EditorFactory()
    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}

/** A caret of an editor. */
class Caret(val editor: Editor)
