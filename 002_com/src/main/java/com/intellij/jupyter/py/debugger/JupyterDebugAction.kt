/*
 * Starts a debugger for a code cell in a notebook editor and runs that cell under it.
 * actionPerformed saves documents and checks preconditions. It then marks the notebook's session
 * path as debugging in JupyterDebugSessionManager and asks the suitable runner to create a debug
 * session. The runner's completion callback or any caught exception clears that mark. Once a
 * session exists, executeCell sends kernel commands in a fixed order on the project's debug
 * executor, waiting for each one to finish: set the latest cell id, enable tracing, run the cell,
 * then disable tracing and stop the process.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.core.api.getNotebookEditor
import org.jetbrains.plugins.notebooks.editor.getIntervalPointer
import org.jetbrains.plugins.notebooks.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionBase
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionsUtils
import org.jetbrains.plugins.notebooks.jupyter.connections.exceptions.JupyterExecutionException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.jetbrains.plugins.notebooks.jupyter.connections.ui.JupyterErrorReporter
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugRunnerProvider
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugSessionManager
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterSessionPath
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.OutputConsumer
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * Starts a debug session for the selected Jupyter code cell.
 */
class JupyterDebugAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val dataContext = event.dataContext

    // Saving happens before the project check, so documents are saved even when the action returns
    // early below.
    FileDocumentManager.getInstance().saveAllDocuments()

    val project = event.project ?: return
    if (project.isDisposed) return
    val editor = getNotebookEditor(dataContext) ?: return
    if (editor.editorKind == EditorKind.DIFF) return
    val jupyterCell = JupyterEditorActionsUtils.getJupyterCell(event) ?: return
    val cellPointer = editor.getIntervalPointer(jupyterCell) ?: return
    val virtualFile = JupyterEditorActionsUtils.getVirtualFile(jupyterCell) ?: return

    // Only code cells are debugged; any other cell type ends the action here.
    if (JupyterEditorActionsUtils.getCellType(event) != JupyterCellType.CODE) return
    // The helper returns true when it has shown a warning for a cell that is already under the
    // debugger, and the action stops.
    if (JupyterEditorActionsUtils.showWarningIfUnderDebugger(project, jupyterCell)) return

    JupyterDebugCellIdManager.getInstance(project).updatePositions(project, virtualFile, jupyterCell)

    val sessionPath = JupyterSessionPath(virtualFile)

    try {
      // The path is marked as started before the session is created. Every exit below must mark it
      // finished again, or the mark stays set.
      JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(sessionPath)
      JupyterDebugRunnerProvider.getSuitableDebugRunner(project, virtualFile).let {
        // The trailing lambda is handed to the runner as its completion callback and clears the
        // started mark.
        it.createDebugSession(project, jupyterCell, cellPointer, it.connectionNotifier) {
          JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
        }
      }
    }
    catch (e: JupyterExecutionException) {
      // Kernel execution failures are shown to the user as well as logged. Any other exception is
      // only logged.
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      JupyterErrorReporter.displayAndLogError(project, e)
    }
    catch (e: Exception) {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      LOG.error(e)
    }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
    private const val DEBUG_PREFIX = "# pydev_debug_cell"

    /**
     * Sets the latest cell id, enables tracing and executes [jupyterCell] passing its output to [output],
     * then disables tracing and stops the debug process
     */
    fun executeCell(
      project: Project,
      jupyterCell: JupyterPsiCell,
      cellPointer: NotebookIntervalPointer,
      debugSession: XDebugSession,
      output: OutputConsumer?
    ) {
      // Returns without running anything if the session's process is not a JupyterDebugProcess.
      val jupyterDebugProcess = debugSession.debugProcess as? JupyterDebugProcess ?: return
      jupyterDebugProcess.latestExecutedCell = jupyterCell to cellPointer
      val cellId = JupyterDebugCellIdManager.getInstance(project).generateCellId(jupyterCell)
      val executorService = JupyterDebugSessionManager.getInstance(project).executorService
      // Returns without executing if the cell has no backing notebook file. Both this line and the
      // next resolve that same file.
      val sessionPath = JupyterSessionPath(jupyterCell.getJupyterBackedVirtualFile() ?: return)
      val jupyterFile = jupyterCell.getJupyterBackedVirtualFile() ?: return
      // The work runs in a coroutine on the session manager's executor, so executeCell returns
      // before the cell has run.
      NotebookDisposable.forProject(project).launch(executorService.asCoroutineDispatcher()) {
        val silentDebugOptions = JupyterExecutionTask.Options(
          JupyterExecutionTask.Purpose.DEBUG,
          cellPointer,
          showEvaluationResult = false,
          writeToHistory = true,
          recordExecution = true,
          interruptOnStop = true,
        )
        // Keeps the DEBUG purpose and cell pointer of the silent options, but the user's cell run
        // is neither written to history nor interrupted on stop.
        val interactingDebugOptions = silentDebugOptions.copy(
          writeToHistory = false,
          interruptOnStop = false,
        )

        // The cell id is set before tracing is enabled and the cell runs, so the id is already in
        // place for the traced run.
        executeAndWait(project, jupyterFile, output, JupyterDebugProcess.setLatestCellIdCommand(cellId), silentDebugOptions)
        executeAndWait(project, jupyterFile, output, JupyterDebugProcess.enableTracingCommand(project, jupyterFile),
                       JupyterExecutionTask.Options.silentExecution())
        // For example, cell text "\nx = 1" is sent as "# pydev_debug_cell\nx = 1".
        val preparedLatestCell = replaceFirstEmptyLine(jupyterCell)
        executeAndWait(project, jupyterFile, output, preparedLatestCell, interactingDebugOptions)

        // Tracing is disabled only if the process is still connected after the cell run.
        if (jupyterDebugProcess.isConnected()) {
          executeAndWait(project, jupyterFile, output, JupyterDebugProcess.disableTracingCommand(),
                         JupyterExecutionTask.Options.silentExecution())
        }
        // The started mark is cleared whether or not the process is still connected.
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)

        if (jupyterDebugProcess.isConnected()) {
          jupyterDebugProcess.stop()
          readAction {
            // executionFinished is published only when the file is no longer under a debugger, and
            // the check runs inside a read action.
            if (!JupyterEditorActionsUtils.isUnderDebugger(project, jupyterFile)) {
              project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(jupyterFile)
            }
          }
        }
        // Runs after every cell execution, whether or not the process was still connected.
        jupyterDebugProcess.executeAfterCell()
      }
    }

    private suspend fun executeAndWait(
      project: Project,
      jupyterFile: VirtualFile,
      output: OutputConsumer?,
      command: String,
      options: JupyterExecutionTask.Options
    ) {
      JupyterMessageResultWaiter(project, jupyterFile, command, output, null).executeAndWait(options)
    }

    /**
     * Only the first line is examined. A whitespace-only line counts as blank and keeps its
     * whitespace and separator, so "  \nprint(1)" becomes "# pydev_debug_cell  \nprint(1)".
     */
    private fun replaceFirstEmptyLine(cell: JupyterPsiCell): String {
      val cellText = ReadAction.compute<String, Throwable> { cell.source.text }
      val lines = StringUtil.splitByLinesKeepSeparators(cellText)
      if (lines.isNotEmpty() && lines[0].isBlank()) {
        lines[0] = DEBUG_PREFIX + lines[0]
      }
      // Lines keep their separators, so joining them with no delimiter rebuilds the original text,
      // plus the prefix if one was added.
      return lines.joinToString("")
    }
  }
}
