// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import javax.swing.JComponent
import javax.swing.JTextArea

object JupyterNotificationUtils {
  fun showExceptionDialog(project: Project?, t: Throwable) {
    DialogBuilder(project).run {
      setTitle(JupyterBundle.message("notification.title.jupyter"))
      setCenterPanel(JTextArea(t.toString()))
      addOkAction()
      show()
    }
  }

  /** A read-only text area with [text] (a stack trace or a process log). */
  fun createStackPanel(text: String): JComponent = JTextArea(text).apply { isEditable = false }
}
