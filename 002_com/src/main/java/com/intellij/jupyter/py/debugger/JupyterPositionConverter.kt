/*
 * Translates positions between notebook editor lines and the cell-id positions the Python debugger
 * uses in both directions. Toward the debugger, convertToPython finds the cell holding an editor
 * line and asks JupyterDebugCellIdManager for its id. It then sends the line relative to the cell
 * start. Coming back, convertPythonToFrame recognises a numeric file path as a cell id and
 * resolves it through the same manager. The manager is the shared state both directions depend on.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PySourcePosition
import java.lang.invoke.MethodHandles
import org.jetbrains.annotations.TestOnly
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterCellByOffset
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterEditorByOriginalVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterVirtualFileByOriginalVirtualFile

class JupyterPositionConverter(val project: Project) : PyLocalPositionConverter() {
  companion object {
    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * Yields null when no Jupyter editor exists for the file; otherwise gives the document offset
     * of column 0 on that line.
     */
    fun getJupyterLineStartOffset(originalFile: VirtualFile, line: Int): Int? {
      val editor = getJupyterEditorByOriginalVirtualFile(originalFile) ?: return null
      return editor.logicalPositionToOffset(LogicalPosition(line, 0))
    }
  }

  /**
   * Chains origin file, line-start offset, Jupyter file and cell lookup; a null at any step makes
   * the result null.
   */
  private fun getCellStart(position: XSourcePosition): CellSourcePosition? {
    val virtualFile = getOriginFile(position.file)
    val lineStartOffset = getJupyterLineStartOffset(virtualFile, position.line) ?: return null
    val jupyterVirtualFile = getJupyterVirtualFileByOriginalVirtualFile(virtualFile) ?: return null
    val cell = getJupyterCellByOffset(project, jupyterVirtualFile, lineStartOffset) ?: return null

    return getCellPositionForJupyterCell(virtualFile, cell)
  }

  @TestOnly
  fun getCellStartPosition(position: XSourcePosition): CellSourcePosition? = getCellStart(position)

  override fun convertPythonToFrame(filePath: String, line: Int): PySourcePosition {
    // Frames from notebook cells carry the cell id instead of a file path
    val cellId = filePath.toIntOrNull() ?: return super.convertPythonToFrame(filePath, line)
    // A numeric path with no registered cell is logged and then handled as an ordinary path.
    val cellPosition = JupyterDebugCellIdManager.getInstance(project).getCellPositionById(project, cellId)
    if (cellPosition == null) {
      LOG.warn("Failed to find cell for id $cellId")
      return super.convertPythonToFrame(filePath, line)
    }
    return super.convertPythonToFrame(cellPosition.start.file.path, cellPosition.start.line + line + 1)
  }

  fun convertFrameToPython(position: PySourcePosition): PySourcePosition {
    // The empty frame name is passed through; if no editor position results, the input is returned
    // unchanged.
    val sourcePosition = convertFromPython(position, "") ?: return position
    // convertToPython reads editors and cells, so it runs inside a read action.
    return ReadAction.compute<PySourcePosition, Throwable> { convertToPython(sourcePosition) }
  }

  override fun convertToPython(position: XSourcePosition): PySourcePosition {
    val cellPosition = getCellStart(position)
    if (cellPosition == null) {
      // Only files the id manager has indexed are worth a warning; other files fall back to plain
      // conversion silently.
      if (JupyterDebugCellIdManager.getInstance(project).isFileIndexed(position.file.path)) {
        LOG.warn(PyDebuggerException("Failed to find cell position for $position"))
      }
      return super.convertToPython(position)
    }

    val cellId = JupyterDebugCellIdManager.getInstance(project).getIdByPosition(project, cellPosition)
    val pyLine = position.line - cellPosition.start.line
    return JupyterSourcePosition(cellId, pyLine)
  }

  override fun convertFromPython(position: PySourcePosition, frameName: String): XSourcePosition? {
    val xPosition = super.convertFromPython(position, frameName) ?: return null
    return JupyterEditorSourcePosition(xPosition)
  }
}
