/*
 * Returns a lambda that asks the FileDocumentManager for the file's document on each call, so it
 * may yield null.
 */
package com.intellij.python.django.model

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

internal fun documentProvider(fileDocumentManager: FileDocumentManager, virtualFile: VirtualFile): () -> Document? {
  return {
    fileDocumentManager.getDocument(virtualFile)
  }
}
