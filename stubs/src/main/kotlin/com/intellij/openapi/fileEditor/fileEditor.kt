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

/** A place in a file; navigating opens the file there (the caret of its open editors moves). */
class OpenFileDescriptor(val project: com.intellij.openapi.project.Project, val file: VirtualFile, val offset: Int) {
  fun navigate(requestFocus: Boolean) {
    val document = FileDocumentManager.getInstance().getDocument(file)
    if (document != null) com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(document).forEach { it.caretModel.moveToOffset(offset) }
    HostLog.event("navigated: ${file.path}:$offset")
  }
}
