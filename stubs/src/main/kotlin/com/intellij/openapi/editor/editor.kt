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
  /** Adds [listener] until [parent] is disposed. */
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener, parent: com.intellij.openapi.Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parent, object : com.intellij.openapi.Disposable { override fun dispose() { listeners -= listener } })
  }
  fun removeDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener) { listeners -= listener }
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun deleteString(start: Int, end: Int) = replaceString(start, end, "")
  fun replaceString(start: Int, end: Int, s: CharSequence) {
    text = text.substring(0, start) + s + text.substring(end)
    markers.forEach { it.changed(start, end, s.length) }
  }

  private val markers = java.util.concurrent.CopyOnWriteArrayList<RangeMarker>()

  /** A range that follows the edits of this document. */
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = RangeMarker(startOffset, endOffset).also { markers += it }
  fun getLineNumber(offset: Int): Int = (0 until minOf(offset, textLength)).count { text[it] == '\n' }
  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }
  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) textLength else it }
}

/** A document range kept across edits; a greedy side grows with text inserted right at it. */
class RangeMarker internal constructor(startOffset: Int, endOffset: Int) {
  var startOffset: Int = startOffset
    private set
  var endOffset: Int = endOffset
    private set
  var isGreedyToLeft: Boolean = false
  var isGreedyToRight: Boolean = false

  internal fun changed(start: Int, end: Int, newLength: Int) {
    val shift = newLength - (end - start)
    fun move(offset: Int, greedyHere: Boolean): Int = when {
      offset > end || (offset == end && start < end) -> offset + shift
      offset == start && start == end -> if (greedyHere) offset else offset + shift
      offset > start -> start
      else -> offset
    }
    val newStart = move(startOffset, isGreedyToLeft)
    val newEnd = move(endOffset, !isGreedyToRight)
    startOffset = newStart
    endOffset = maxOf(newStart, newEnd)
  }
}

data class LogicalPosition(val line: Int, val column: Int)

/** What an editor is used for. */
enum class EditorKind { MAIN_EDITOR, DIFF, CONSOLE, PREVIEW, UNTYPED }

/** An editor showing a [document]; one caret, kept as an offset. */
open class Editor(val document: Document, val project: Project?) : UserDataHolderBase() {
  @get:JvmName("caretModelProperty")
  val caretModel: CaretModel = CaretModel()
  /** The getter as the host's Java interface declares it. */
  fun getCaretModel(): CaretModel = caretModel
  val selectionModel: SelectionModel = SelectionModel(this)
  /** The file whose document this editor shows. */
  open val virtualFile: VirtualFile? get() = FileDocumentManager.getInstance().getFile(document)
  open val editorKind: EditorKind get() = EditorKind.MAIN_EDITOR

  fun logicalPositionToOffset(position: LogicalPosition): Int =
    minOf(document.getLineStartOffset(position.line) + position.column, document.getLineEndOffset(position.line))

  fun offsetToLogicalPosition(offset: Int): LogicalPosition =
    document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }

  /** The component the editor is painted in. */
  val component: javax.swing.JComponent by lazy { javax.swing.JPanel() }
  val scrollingModel: ScrollingModel = ScrollingModel()
  /** The inlays shown in this editor's text. */
  val inlayModel: InlayModel = InlayModel(this)
  val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme
    get() = com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme

  inner class CaretModel {
    var offset: Int = 0
      private set
    val primaryCaret: Caret get() = Caret(this@Editor)
    val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition
    private val caretListeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.editor.event.CaretListener>()
    fun moveToOffset(offset: Int) {
      this.offset = offset
      caretListeners.forEach { it.caretPositionChanged(com.intellij.openapi.editor.event.CaretEvent(this@Editor, primaryCaret)) }
    }
    /** Adds [listener] until [parent] is disposed. */
    fun addCaretListener(listener: com.intellij.openapi.editor.event.CaretListener, parent: com.intellij.openapi.Disposable) {
      caretListeners += listener
      com.intellij.openapi.util.Disposer.register(parent, object : com.intellij.openapi.Disposable { override fun dispose() { caretListeners -= listener } })
    }
    fun removeCaretListener(listener: com.intellij.openapi.editor.event.CaretListener) { caretListeners -= listener }
    /** The stand-in keeps one caret only. */
    fun removeSecondaryCarets() {}
    val allCarets: List<Caret> get() = listOf(primaryCaret)
  }

  /** The selected range of the text; empty when start and end meet. */
  class SelectionModel(private val editor: Editor) {
    var selectionStart: Int = 0
      private set
    var selectionEnd: Int = 0
      private set
    fun setSelection(startOffset: Int, endOffset: Int) { selectionStart = startOffset; selectionEnd = endOffset }
    val selectedText: String? get() = if (selectionEnd > selectionStart) editor.document.text.substring(selectionStart, selectionEnd) else null
  }

  /** Scrolling: this host has no viewport, so it does nothing. */
  class ScrollingModel {
    fun scrollToCaret(scrollType: ScrollType) {}
  }
}

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

/** Paints an inlay. */
interface EditorCustomElementRenderer {
  fun calcWidthInPixels(): Int
  fun paint(inlay: Inlay<*>, g: java.awt.Graphics, targetRegion: java.awt.Rectangle, textAttributes: com.intellij.openapi.editor.markup.TextAttributes) {}
}

/** How an inlay is placed. */
class InlayProperties {
  fun disableSoftWrapping(value: Boolean): InlayProperties = this
}

/** An element shown in an editor's text at [offset], painted by [renderer]; disposing it removes it. */
class Inlay<R : EditorCustomElementRenderer> internal constructor(
  val editor: Editor, val offset: Int, val renderer: R,
) : com.intellij.openapi.Disposable {
  /** Where it is painted: after the end of its line, one line high (no real layout here). */
  val bounds: java.awt.Rectangle?
    get() = editor.document.getLineNumber(offset).let { java.awt.Rectangle(0, it * LINE_HEIGHT, renderer.calcWidthInPixels(), LINE_HEIGHT) }
  fun update() {}
  fun repaint() {}
  override fun dispose() { editor.inlayModel.removed(this) }

  companion object {
    const val LINE_HEIGHT = 16
  }
}

/** The inlays of an editor. */
class InlayModel internal constructor(private val editor: Editor) {
  private val inlays = java.util.concurrent.CopyOnWriteArrayList<Inlay<*>>()

  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>? =
    Inlay(editor, offset, renderer).also { inlays += it }

  /** The after-line-end inlays of the lines that [startOffset]..[endOffset] touch whose renderers are [type]s. */
  fun <T> getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int, type: Class<T>): List<Inlay<out EditorCustomElementRenderer>> =
    inlays.filter { it.offset in startOffset..endOffset && type.isInstance(it.renderer) }

  internal fun removed(inlay: Inlay<*>) { inlays -= inlay }
}

/** The open editors. */
class EditorFactory private constructor() {
  private val editors = java.util.concurrent.CopyOnWriteArrayList<Editor>()

  fun createEditor(document: Document, project: Project?): Editor =
    com.intellij.openapi.editor.impl.EditorImpl(document, project).also { editors += it }
  fun releaseEditor(editor: Editor) { editors -= editor }
  /** Tells the listeners added here of the events of every editor. */
  val eventMulticaster: com.intellij.openapi.editor.event.EditorEventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()
  fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()

  companion object {
    private val instance = EditorFactory()
    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}

/** A caret of an editor: the editor's one caret. */
class Caret(val editor: Editor) {
  val selectionStart: Int get() = editor.selectionModel.selectionStart
  val selectionEnd: Int get() = editor.selectionModel.selectionEnd

  val logicalPosition: LogicalPosition get() = editor.offsetToLogicalPosition(editor.caretModel.offset)

  fun moveToLogicalPosition(position: LogicalPosition) = editor.caretModel.moveToOffset(editor.logicalPositionToOffset(position))
}
