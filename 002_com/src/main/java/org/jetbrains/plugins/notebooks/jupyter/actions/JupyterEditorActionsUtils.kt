package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugNotificationGroupProvider
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugSessionManager
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterSessionPath
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterCellByOffset
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/** The notebook, cell, file and debugger state that notebook editor actions work on. */
object JupyterEditorActionsUtils {
  /** The notebook the event is about: its notebook editor's, else its file's; null outside notebooks. */
  @JvmStatic
  fun getNotebookFile(event: AnActionEvent): BackedNotebookVirtualFile? = event.dataContext.getJupyterNotebookFile()

  /** The cell at the caret of the event's editor. */
  fun getJupyterCell(event: AnActionEvent): JupyterPsiCell? {
    val editor = event.getEditor() ?: return null
    val file = editor.virtualFile ?: return null
    return getJupyterCellByOffset(event.project ?: return null, file, editor.caretModel.offset)
  }

  fun getVirtualFile(cell: JupyterPsiCell): VirtualFile? = cell.containingFile.virtualFile

  /** The type of the caret's cell, from its marker line (a cell without one is code). */
  fun getCellType(event: AnActionEvent): JupyterCellType? {
    val cell = getJupyterCell(event) ?: return null
    val document = event.getEditor()?.document ?: return null
    val firstLine = document.text.substring(cell.textRange.startOffset).substringBefore('\n')
    return JupyterCellType.byMarker(firstLine) ?: JupyterCellType.CODE
  }

  fun isUnderDebugger(project: Project, file: VirtualFile): Boolean =
    JupyterDebugSessionManager.getInstance(project).isUnderDebug(JupyterSessionPath(file))

  /** True, after telling the person through the cell language's debugger notification group, when the cell's notebook is already being debugged. */
  fun showWarningIfUnderDebugger(project: Project, cell: JupyterPsiCell): Boolean {
    val file = getVirtualFile(cell) ?: return false
    if (!isUnderDebugger(project, file)) return false
    JupyterDebugNotificationGroupProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getNotificationGroup(cell) }
      ?.createNotification("${file.name} is already being debugged", NotificationType.WARNING)?.notify(project)
    return true
  }
}
