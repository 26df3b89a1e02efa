/*
 * Suspendable wrapper that saves every unsaved document through the given FileDocumentManager.
 */
package com.intellij.python.django.model

import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveAllDocumentsBlock(private val fileDocumentManager: FileDocumentManager) {
  suspend operator fun invoke() {
    fileDocumentManager.saveAllDocuments()
  }
}
