// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class DocumentEx(text: CharSequence) : Document(text)

open class EditorEx(document: Document, project: Project?) : Editor(document, project) {
  val gutterComponentEx: JComponent = JPanel()
  val scrollPane: JScrollPane by lazy { JScrollPane() }
}

/** A highlighted range of an editor; some paint themselves. */
open class RangeHighlighterEx(val startOffset: Int, val endOffset: Int, val customRenderer: Any? = null)
