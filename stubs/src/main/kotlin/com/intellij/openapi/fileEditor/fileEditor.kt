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
