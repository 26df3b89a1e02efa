/*
 * Suspendable wrapper that writes only the settings document to disk, leaving other unsaved
 * documents untouched.
 */
package com.intellij.python.django.model

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveSettingsDocumentBlock(private val fileDocumentManager: FileDocumentManager, private val settings: Document) {
  suspend operator fun invoke() {
    fileDocumentManager.saveDocument(settings)
  }
}
