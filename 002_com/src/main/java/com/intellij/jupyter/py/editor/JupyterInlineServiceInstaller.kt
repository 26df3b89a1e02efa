/*
 * Installs the inline Jupyter service on each newly created editor that has a notebook; editors
 * without one are skipped.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebookOrNull
import org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback

class JupyterInlineServiceInstaller: NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    val notebookFile = editor.getNotebookOrNull() ?: return
    JupyterInlineService.install(editor, notebookFile)
  }
}
