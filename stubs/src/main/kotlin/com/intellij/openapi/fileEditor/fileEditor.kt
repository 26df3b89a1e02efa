// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.Project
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

class OpenFileDescriptor(val project: Project, val file: VirtualFile)

/** An editor of a file: a text editor, a diff viewer, ... */
interface FileEditor {
  val file: VirtualFile?
}

/** A place in a file editor that the IDE can go to. */
interface FileEditorNavigatable : com.intellij.pom.Navigatable {
  val file: VirtualFile
}

/** The open file editors of a project; opening a file is shown to the person. */
class FileEditorManager private constructor() {
  private val editors = java.util.concurrent.ConcurrentHashMap<VirtualFile, List<FileEditor>>()
  val openFiles: MutableList<VirtualFile> = java.util.concurrent.CopyOnWriteArrayList()

  fun getEditors(file: VirtualFile): Array<FileEditor> = editors[file].orEmpty().toTypedArray()

  fun openFileEditor(editor: FileEditor) {
    val file = editor.file ?: return
    editors.merge(file, listOf(editor)) { a, b -> a + b }
  }

  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    openFiles += descriptor.file
    HostLog.event("editor opened: ${descriptor.file.name}")
    return getEditors(descriptor.file).toList()
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<FileEditorManager>("FileEditorManager")

    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): FileEditorManager = synchronized(project) {
      project.getUserData(KEY) ?: FileEditorManager().also { project.putUserData(KEY, it) }
    }
  }
}
