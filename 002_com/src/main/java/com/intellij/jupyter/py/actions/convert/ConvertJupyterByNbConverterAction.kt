/*
 * Exports the notebook file from the action's context to the nbconvert format given at
 * construction. `update` labels the action with that format's title. `actionPerformed` starts an
 * IO coroutine under a background progress indicator. The coroutine saves all open documents on
 * the EDT, runs the export and then refreshes the file's directory. Any failure is reported in a
 * dialog, which is shown on the EDT.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import org.jetbrains.plugins.notebooks.jupyter.ui.JupyterNotificationUtils

internal open class ConvertJupyterByNbConverterAction(val format: String) : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.text = NbConvertExportFormats.getTitle(format)
    e.presentation.description =
      JupyterPyBundle.message("convert.jupyter.action.convert.description", NbConvertExportFormats.getTitle(format))
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // Without a file or project the action returns silently, so no progress or error appears.
    val sourceFile = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val project = e.project ?: return

    launchIO {
      withBackgroundProgress(project, JupyterPyBundle.message("export.notebook.progress", sourceFile.name, NbConvertExportFormats.getTitle(format))) {
        try {
          // Save all open documents before exporting
          withContext(Dispatchers.EDT) {
            // Saving first writes unsaved editor changes to disk before the export runs.
            FileDocumentManager.getInstance().saveAllDocuments()
          }
          NbConverterUtils.execNbConvertExportCode(project, sourceFile, format)
          // An asynchronous, non-recursive refresh of the parent directory lets the IDE see the
          // exported file; a file without a parent skips this step.
          sourceFile.parent?.refresh(true, false)
        }
        catch (t: JupyterNbConvertOperationException) {
          withContext(Dispatchers.EDT) {
            NbConvertErrorDialog.showResolveDialog(project, format, sourceFile, t.output)
          }
        }
        catch (t: Throwable) {
          withContext(Dispatchers.EDT) {
            JupyterNotificationUtils.showExceptionDialog(project, t)
          }
        }
      }
    }
  }
}
