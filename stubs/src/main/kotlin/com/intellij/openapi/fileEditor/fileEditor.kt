// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

/** One document per local file, loaded on first request; saving writes it back. */
class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val loaded = ConcurrentHashMap<Document, String>()

  /** The file's document; one without unsaved changes follows the file when it changed on disk. */
  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    val document = documents.computeIfAbsent(file) { vf -> read(vf).let { Document(it).also { d -> loaded[d] = it } } }
    synchronized(document) {
      val onDisk = read(file)
      if (document.text == loaded[document] && onDisk != document.text) { document.setText(onDisk); loaded[document] = onDisk }
    }
    return document
  }

  private fun read(file: VirtualFile): String = String(file.contentsToByteArray(), Charsets.UTF_8)

  /** Writes the changed documents of files that still exist. */
  fun saveAllDocuments() = documents.forEach { (file, document) -> if (file.isValid && document.text != loaded[document]) saveDocument(document) }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    file.setBinaryContent(document.text.toByteArray(Charsets.UTF_8))
    loaded[document] = document.text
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

/** A place in a file editor that the IDE can go to. */
interface FileEditorNavigatable : com.intellij.pom.Navigatable {
  val file: VirtualFile
}

/** The open file editors of a project. */
class FileEditorManager private constructor() {
  private val editors = java.util.concurrent.ConcurrentHashMap<VirtualFile, List<FileEditor>>()

  fun getEditors(file: VirtualFile): Array<FileEditor> = editors[file].orEmpty().toTypedArray()

  fun openFileEditor(editor: FileEditor) {
    val file = editor.file ?: return
    editors.merge(file, listOf(editor)) { a, b -> a + b }
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<FileEditorManager>("FileEditorManager")

    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): FileEditorManager = synchronized(project) {
      project.getUserData(KEY) ?: FileEditorManager().also { project.putUserData(KEY, it) }
    }
  }
}
