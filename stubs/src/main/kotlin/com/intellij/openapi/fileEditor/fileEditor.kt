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

/** What an editor tab shows; each belongs to the client that opened it. */
abstract class FileEditor(private val myFile: VirtualFile?) : com.intellij.openapi.util.UserDataHolderBase() {
  val clientId: com.intellij.codeWithMe.ClientId = com.intellij.codeWithMe.ClientId.current
  @get:JvmName("file")
  val file: VirtualFile? get() = myFile
  fun getFile(): VirtualFile? = myFile
}

class TextEditor(private val myEditor: com.intellij.openapi.editor.Editor, file: VirtualFile) : FileEditor(file) {
  @get:JvmName("editor")
  val editor: com.intellij.openapi.editor.Editor get() = myEditor
  fun getEditor(): com.intellij.openapi.editor.Editor = myEditor
}

interface FileEditorNavigatable {
  val file: VirtualFile
}

class OpenFileDescriptor(val project: com.intellij.openapi.project.Project, override val file: VirtualFile) : FileEditorNavigatable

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
  private val opened = java.util.concurrent.ConcurrentHashMap<com.intellij.codeWithMe.ClientId, MutableList<FileEditor>>()
  private val selected = java.util.concurrent.ConcurrentHashMap<com.intellij.codeWithMe.ClientId, FileEditor>()

  @get:JvmName("selectedEditor")
  val selectedEditor: FileEditor? get() = selected[com.intellij.codeWithMe.ClientId.current]
  fun getSelectedEditor(): FileEditor? = selectedEditor
  fun getSelectedTextEditor(): com.intellij.openapi.editor.Editor? = (selectedEditor as? TextEditor)?.getEditor()
  val allEditors: Array<FileEditor> get() = opened[com.intellij.codeWithMe.ClientId.current].orEmpty().toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val clientId = com.intellij.codeWithMe.ClientId.current
    val list = opened.computeIfAbsent(clientId) { java.util.concurrent.CopyOnWriteArrayList() }
    val editor = list.firstOrNull { it.getFile() == file } ?: run {
      val document = FileDocumentManager.getInstance().getDocument(file)
      val created = if (document != null) TextEditor(com.intellij.openapi.editor.impl.EditorImpl(document, project), file)
                    else object : FileEditor(file) {}
      list.add(created)
      created
    }
    if (selected[clientId] !== editor) {
      selected[clientId] = editor
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(FileEditorManagerEvent(this, file, editor))
    }
    return arrayOf(editor)
  }

  fun openFileEditor(navigatable: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> =
    openFile(navigatable.file, focusEditor).toList()

  companion object {
    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): FileEditorManager =
      synchronized(project) { project.getUserData(KEY) ?: com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl(project).also { project.putUserData(KEY, it) } }
    private val KEY = com.intellij.openapi.util.Key.create<FileEditorManager>("FileEditorManager")
  }
}
