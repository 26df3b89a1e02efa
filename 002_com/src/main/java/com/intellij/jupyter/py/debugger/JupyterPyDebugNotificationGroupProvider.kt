/*
 * Picks the notification group for debugger messages about a notebook cell. A cell without a
 * backed notebook file always gets the Python debugger group. Otherwise that group is used only
 * when the notebook language is Python or a dialect of it, and null is returned for any other
 * language.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.notification.NotificationGroup
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.debugger.PyDebugProcess
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugNotificationGroupProvider
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

class JupyterPyDebugNotificationGroupProvider : JupyterDebugNotificationGroupProvider {
  override fun getNotificationGroup(cell: JupyterPsiCell): NotificationGroup? {
    val file = cell.containingFile.virtualFile ?: return defaultNotificationGroup()
    val backedFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: return defaultNotificationGroup()

    val notebook = backedFile.getNotebook()
    // isKindOf also accepts languages derived from Python, not just Python itself.
    return if (notebook.language.isKindOf(PythonLanguage.INSTANCE)) {
      defaultNotificationGroup()
    } else {
      null
    }
  }

  private fun defaultNotificationGroup(): NotificationGroup = PyDebugProcess.getNotificationGroup()
}
