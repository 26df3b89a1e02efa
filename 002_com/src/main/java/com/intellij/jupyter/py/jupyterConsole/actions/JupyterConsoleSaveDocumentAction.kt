/*
 * Exports a console's history as an .ipynb file. The notebook JSON behind the console's history
 * viewer is converted to bytes. The user then picks a target through a save dialog limited to the
 * ipynb extension, and the bytes are written there.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Paths

private val LOG = logger<JupyterConsoleSaveDocumentAction>()

class JupyterConsoleSaveDocumentAction(
  private val consoleView: JupyterConsoleView
)
  : AnAction(
  JupyterBundle.message("action.save.notebook.JupyterConsole.text"),
  JupyterBundle.message("action.save.notebook.JupyterConsole.description"),
  AllIcons.Actions.MenuSaveall) {

  override fun actionPerformed(e: AnActionEvent) {
    val descriptor = FileSaverDescriptor(JupyterBundle.message("action.save.notebook.JupyterConsole.text"), "",
                                         "ipynb")
    // The history viewer must be an EditorImpl, or the cast throws ClassCastException. The
    // notebook JSON is serialized to bytes before the project check and before the dialog opens.
    val documentText = (consoleView.historyViewer as EditorImpl).getNotebookFile().notebook.json.toString().toByteArray()
    val project = e.project ?: return
    val saveFileDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, e.project)
    // The dialog opens in the project data root and suggests the name "Notebook.ipynb". A
    // cancelled dialog returns null, and the action ends without writing.
    val wrapper = saveFileDialog.save(ProjectUtil.getProjectDataPathRoot(project), "Notebook.ipynb") ?: return
    val file = wrapper.file
    try {
      // Files.write with no options creates the file or truncates an existing one. An exception is
      // logged as an error and not rethrown.
      Files.write(Paths.get(file.path), documentText)
    }
    catch (exception: Exception) {
      LOG.error("Failed to save Notebook file \"${file.absolutePath}\"", exception)
    }
  }
}
