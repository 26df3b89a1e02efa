// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

/** One document per local file, loaded on first request; saving writes it back. */
class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory) null else documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray(), Charsets.UTF_8)) }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    file.setBinaryContent(document.text.toByteArray(Charsets.UTF_8))
    HostLog.event("file written: ${file.path}")
  }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}

/** An editor of a file: a text editor, a diff viewer, ... */
interface FileEditor {
  val file: VirtualFile?
}

/** A text editor; it belongs to the client that opened it. */
class TextEditor(val editor: com.intellij.openapi.editor.Editor, override val file: VirtualFile) : FileEditor {
  val clientId: com.intellij.codeWithMe.ClientId = com.intellij.codeWithMe.ClientId.current
}

/** A place in a file editor that the IDE can go to. */
interface FileEditorNavigatable : com.intellij.pom.Navigatable {
  val file: VirtualFile
}

/** A place in a file; navigating opens the file there (at [offset], when one is given: the caret of its editors moves). */
class OpenFileDescriptor(val project: com.intellij.openapi.project.Project, override val file: VirtualFile, val offset: Int = -1) : FileEditorNavigatable {
  override fun navigate(requestFocus: Boolean) {
    val editors = FileEditorManager.getInstance(project).openFileEditor(this, requestFocus)
    if (offset < 0) return
    val document = FileDocumentManager.getInstance().getDocument(file)
    val textEditors = editors.filterIsInstance<TextEditor>().map { it.editor } +
                      (document?.let { com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(it).toList() } ?: emptyList())
    textEditors.forEach { it.caretModel.moveToOffset(offset) }
    HostLog.event("navigated: ${file.path}:$offset")
  }
  override fun canNavigate(): Boolean = file.isValid
  override fun canNavigateToSource(): Boolean = canNavigate()
}

class FileEditorManagerEvent(val manager: FileEditorManager, val newFile: VirtualFile?, val newEditor: FileEditor?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: com.intellij.util.messages.Topic<FileEditorManagerListener> =
      com.intellij.util.messages.Topic("file editor", FileEditorManagerListener::class.java)
  }
}

interface FileOpenedSyncListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<com.intellij.openapi.fileEditor.ex.FileEditorWithProvider>) {}
}

/**
 * The editor tabs of a project, kept per client: each client (the host's user or a guest) has its
 * own open editors and its own selected one. Selecting publishes [FileEditorManagerListener].
 */
open class FileEditorManager(val project: com.intellij.openapi.project.Project) {
  private val opened = ConcurrentHashMap<com.intellij.codeWithMe.ClientId, MutableList<FileEditor>>()
  private val selected = ConcurrentHashMap<com.intellij.codeWithMe.ClientId, FileEditor>()

  val selectedEditor: FileEditor? get() = selected[com.intellij.codeWithMe.ClientId.current]
  val selectedTextEditor: com.intellij.openapi.editor.Editor? get() = (selectedEditor as? TextEditor)?.editor
  val allEditors: Array<FileEditor> get() = openedByCurrent().toTypedArray()

  /** The editors of [file], of every client. */
  fun getEditors(file: VirtualFile): Array<FileEditor> = opened.values.flatten().filter { it.file == file }.toTypedArray()

  /** Adds [editor] to the current client's editors, and selects it. */
  fun openFileEditor(editor: FileEditor) {
    if (editor !in openedByCurrent()) openedByCurrent().add(editor)
    select(editor)
  }

  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val editor = openedByCurrent().firstOrNull { it.file == file } ?: run {
      val document = FileDocumentManager.getInstance().getDocument(file)
      val created = if (document != null) TextEditor(com.intellij.openapi.editor.impl.EditorImpl(document, project), file)
                    else object : FileEditor { override val file: VirtualFile = file }
      openedByCurrent().add(created)
      created
    }
    select(editor)
    return arrayOf(editor)
  }

  fun openFileEditor(navigatable: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> =
    openFile(navigatable.file, focusEditor).toList()

  private fun openedByCurrent(): MutableList<FileEditor> =
    opened.computeIfAbsent(com.intellij.codeWithMe.ClientId.current) { java.util.concurrent.CopyOnWriteArrayList() }

  private fun select(editor: FileEditor) {
    if (selected.put(com.intellij.codeWithMe.ClientId.current, editor) === editor) return
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(FileEditorManagerEvent(this, editor.file, editor))
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<FileEditorManager>("FileEditorManager")

    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): FileEditorManager = synchronized(project) {
      project.getUserData(KEY) ?: com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl(project).also { project.putUserData(KEY, it) }
    }
  }
}
