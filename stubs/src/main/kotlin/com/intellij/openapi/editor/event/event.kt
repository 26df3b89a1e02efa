// Stand-in for the host (IDE platform, editor): called members only.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
