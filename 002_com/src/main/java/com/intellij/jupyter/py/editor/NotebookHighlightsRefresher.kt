/*
 * When a notebook editor is created, it schedules a restart of code analysis for that notebook's
 * Jupyter-language PSI file, so that its highlighting is computed again. Only notebooks in the
 * JupyterPyDialect language are refreshed. A missing project, notebook, view provider or PSI file
 * skips the refresh.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Editor
import com.intellij.psi.impl.PsiManagerEx
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebookOrNull
import org.jetbrains.plugins.notebooks.editor.NotebookEditorCreatedCallback
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt

class NotebookHighlightsRefresher : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    // The refresh runs later through launchEdt, not inside the callback itself.
    launchEdt {
      refreshHighlight(editor)
    }
  }

  private fun refreshHighlight(notebookEditor: Editor) {
    val project = notebookEditor.project ?: return
    val file = notebookEditor.getNotebookOrNull() ?: return
    if (file.getNotebook().language != JupyterPyDialect) return

    val provider = PsiManagerEx.getInstance(project).findViewProvider(file) ?: return
    val psiFile = provider.getPsi(JupyterLanguage) ?: return

    DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
  }
}
