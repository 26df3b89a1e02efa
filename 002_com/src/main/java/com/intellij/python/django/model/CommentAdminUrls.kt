/*
 * Comments out Django admin wiring in a urls document as one undoable write command: the admin
 * import and autodiscover lines get a "# " prefix, and any line mentioning admin.site.urls gets "
 * #" in front.
 */
package com.intellij.python.django.model

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

internal class CommentAdminUrls(private val project: Project, private val document: Document): () -> Unit {
  override fun invoke() {
    val command = WriteCommandAction.writeCommandAction(project)
    command.run<Throwable> {
      // Inserting at a line start adds no line breaks, so lineCount and each line's offsets stay
      // valid as the loop goes on.
      for (i in 0..<document.lineCount) {
        val start = document.getLineStartOffset(i)
        val text = document.charsSequence.subSequence(start, document.getLineEndOffset(i)).toString()
        // startsWith checks from column zero, so only unindented import and autodiscover lines
        // match.
        if (text.startsWith("from django.contrib import admin") || text.startsWith("admin.autodiscover")) {
          document.insertString(start, "# ")
        }
        else if (text.contains("admin.site.urls")) {
          document.insertString(start, "    #")
        }
      }
    }
  }
}
