package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile

enum class ActionDestination { UP, DOWN }

fun AnActionEvent.getEditor(): Editor? = getData(CommonDataKeys.EDITOR)

/** What a notebook action works on: the notebook file shown in the event's editor. */
class JupyterExecutionData(val editor: Editor, val notebookVirtualFile: NotebookVirtualFile)

fun AnActionEvent.getJupyterExecutionData(): JupyterExecutionData? {
  val editor = getEditor() ?: return null
  val file = FileDocumentManager.getInstance().getFile(editor.document) as? NotebookVirtualFile ?: return null
  return JupyterExecutionData(editor, file)
}

/** An action on the notebook shown in the editor; it is enabled only there. */
abstract class JupyterEditorActionBase : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getJupyterExecutionData() != null
  }

  protected fun getJupyterExecutionData(e: AnActionEvent): JupyterExecutionData? = e.getJupyterExecutionData()
}
