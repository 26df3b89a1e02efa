package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

object JupyterEditorActionsUtils {
  /** The notebook the event is about: its notebook editor's, else its file's; null outside notebooks. */
  @JvmStatic
  fun getNotebookFile(event: AnActionEvent): BackedNotebookVirtualFile? = event.dataContext.getJupyterNotebookFile()
}
