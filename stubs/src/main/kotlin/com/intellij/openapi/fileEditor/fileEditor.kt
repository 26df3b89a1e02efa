// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

/**
 * One document per file, loaded on first request with the file's modification stamp; a document
 * whose stamp differs from its file's is unsaved. Saving tells the [FileDocumentManagerListener]s
 * first, then writes the document when it is still unsaved.
 */
abstract class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory) null
    else documents.computeIfAbsent(file) { f ->
      DocumentImpl(String(f.contentsToByteArray(), Charsets.UTF_8)).also { it.modificationStamp = f.modificationStamp }
    }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let { it.modificationStamp != file.modificationStamp } ?: false

  /** A file written elsewhere: its document, when it had no change of its own, takes the new text, as the IDE reloads it. */
  fun reloadUnchanged(file: VirtualFile, oldFileStamp: Long) {
    val document = documents[file]?.takeIf { it.modificationStamp == oldFileStamp } ?: return
    document.setText(String(file.contentsToByteArray(), Charsets.UTF_8))
    document.modificationStamp = file.modificationStamp
  }

  /** Documents with changes not yet written to their files. */
  val unsavedDocuments: Array<Document> get() = documents.filter { (file, doc) -> doc.modificationStamp != file.modificationStamp }.values.toTypedArray()

  /** Drops the document's changes: it takes its file's text again. */
  fun reloadFromDisk(document: Document) {
    val file = getFile(document) ?: return
    document.setText(String(file.contentsToByteArray(), Charsets.UTF_8))
    document.modificationStamp = file.modificationStamp
  }

  /** The stand-in always loads whole files. */
  fun isPartialPreviewOfALargeFile(document: Document): Boolean = false

  fun saveDocument(document: Document) = saveDocument(document, true)

  fun saveDocument(document: Document, explicit: Boolean) {
    val file = getFile(document)?.takeIf { it.isValid } ?: return
    publisher().beforeAnyDocumentSaving(document, explicit)
    if (!isFileModified(file)) return
    file.setBinaryContent(document.text.toByteArray(Charsets.UTF_8))
    document.modificationStamp = file.modificationStamp
    HostLog.event("file written: ${file.path}")
  }

  fun saveAllDocuments() {
    publisher().beforeAllDocumentsSaving()
    documents.values.toList().forEach { saveDocument(it, true) }
  }

  private fun publisher() = ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)

  companion object {
    private val instance = FileDocumentManagerImpl()
    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}

interface FileDocumentManagerListener {
  fun beforeAllDocumentsSaving() {}
  fun beforeAnyDocumentSaving(document: Document, explicit: Boolean) {}

  companion object {
    @JvmField
    val TOPIC: Topic<FileDocumentManagerListener> = Topic("Document load, save and reload events", FileDocumentManagerListener::class.java)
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
    FileEditorManager.getInstance(project).openFileEditor(this, requestFocus)
    if (offset < 0) return
    // the editors of the file's document: those just opened (made by EditorFactory) among them
    val document = FileDocumentManager.getInstance().getDocument(file)
    document?.let { com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(it) }?.forEach { it.caretModel.moveToOffset(offset) }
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
      val created = if (document != null) TextEditor(com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, project), file)
                    else object : FileEditor { override val file: VirtualFile = file }
      openedByCurrent().add(created)
      // The notebooks plug-in tells its callbacks of each editor it opens on a notebook file.
      if (created is TextEditor && file.url.startsWith("notebook://")) {
        org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback.EP_NAME.extensionList.forEach { it.editorCreated(created.editor) }
      }
      created
    }
    select(editor)
    return arrayOf(editor)
  }

  fun openFileEditor(navigatable: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> =
    openFile(navigatable.file, focusEditor).toList()

  /** Opens [descriptor]'s file in a new tab, shown to the person. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> =
    openFileEditor(descriptor, focusEditor).also { HostLog.event("editor opened: ${descriptor.file.name}") }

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
