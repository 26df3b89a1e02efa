// Stand-in for the host (IDE platform, editor): called members only.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}

/** The caret of [editor] moved. */
class CaretEvent(val editor: com.intellij.openapi.editor.Editor, val caret: com.intellij.openapi.editor.Caret?)

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}

/** A mouse event in [editor]; [inlay] is the inlay under the mouse, if any. */
class EditorMouseEvent(val editor: com.intellij.openapi.editor.Editor, val mouseEvent: java.awt.event.MouseEvent,
                       val inlay: com.intellij.openapi.editor.Inlay<*>? = null)

interface EditorMouseListener {
  fun mouseClicked(event: EditorMouseEvent) {}
}

/** Listeners of the events of all editors. */
class EditorEventMulticaster {
  private val mouseListeners = java.util.concurrent.CopyOnWriteArrayList<EditorMouseListener>()

  fun addEditorMouseListener(listener: EditorMouseListener, parent: com.intellij.openapi.Disposable) {
    mouseListeners += listener
    com.intellij.openapi.util.Disposer.register(parent, object : com.intellij.openapi.Disposable { override fun dispose() { mouseListeners -= listener } })
  }

  /** A click in an editor (what the editor's component would report). */
  fun mouseClicked(event: EditorMouseEvent) = mouseListeners.forEach { it.mouseClicked(event) }
}
