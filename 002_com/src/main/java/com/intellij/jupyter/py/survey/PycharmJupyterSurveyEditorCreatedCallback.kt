/*
 * On each notebook editor creation, records an editor opening in the shared survey store instance.
 */
package com.intellij.jupyter.py.survey

import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback

class PycharmJupyterSurveyEditorCreatedCallback : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    PycharmJupyterSurveyStore.instance().onEditorOpen()
  }
}
