/*
 * Suspendable wrapper that writes only the urls document to disk through the given
 * FileDocumentManager.
 */
package com.intellij.python.django.model

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveUrlsDocumentBlock(private val fileDocumentManager: FileDocumentManager, private val urls: Document) {
  suspend operator fun invoke() {
    fileDocumentManager.saveDocument(urls)
  }
}
