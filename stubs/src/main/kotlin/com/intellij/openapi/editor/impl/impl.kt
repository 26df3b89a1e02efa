// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The editor implementation; [file] is given where the document is not the file's own (a notebook's source view). */
open class EditorImpl(document: Document, project: Project?, private val file: VirtualFile? = null) : EditorEx(document, project) {
  private val disposable = Disposer.newDisposable()
  fun getDisposable(): Disposable = disposable
  val isDisposed: Boolean get() = Disposer.isDisposed(disposable)
  /** The font's ascent in pixels. */
  val ascent: Int get() = 12
  override val virtualFile: VirtualFile? get() = file ?: super.virtualFile
}

class DocumentImpl(text: CharSequence) : DocumentEx(text)

/** An editor's id, as sent between frontend and backend. */
data class EditorId(val id: Int)

private val editorsById = ConcurrentHashMap<EditorId, Editor>()
private val ids = ConcurrentHashMap<Editor, EditorId>()
private val nextId = AtomicInteger()

fun Editor.editorId(): EditorId = ids.computeIfAbsent(this) { EditorId(nextId.incrementAndGet()).also { id -> editorsById[id] = this } }

fun EditorId.findEditorOrNull(): Editor? = editorsById[this]
