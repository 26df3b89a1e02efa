/*
 * Lets suspending code get the editor document for a virtual file by running the lookup inside a
 * read action.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

internal suspend fun FileDocumentManager.getDocumentInBackgroundThread(
  virtualFile: VirtualFile
): Document? = readAction { getDocument(virtualFile) }
