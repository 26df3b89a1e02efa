package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives each debugged cell an id, which pydevd sees as the cell's file name, and keeps where each
 * id's cell starts in its notebook.
 */
@Service(Service.Level.PROJECT)
class JupyterDebugCellIdManager {
  private val nextId = AtomicInteger()
  private val positions = ConcurrentHashMap<Int, CellSourcePosition>()
  private val indexedFiles = ConcurrentHashMap.newKeySet<String>()
  private val cellStarts = ConcurrentHashMap<Int, RangeMarker>()

  /** Records where every cell of [file] starts now, so that ids stay on their cells' current lines. */
  fun updatePositions(project: Project, file: VirtualFile, cell: JupyterPsiCell) {
    val origin = getOriginFile(file)
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val starts = NotebookCellLines.intervals(document.text.split("\n")).map { it.lines.first }
    val known = positions.filterValues { it.start.file.path == origin.path }
      .mapValues { (id, position) -> cellStarts[id]?.let { document.getLineNumber(it.startOffset) } ?: position.start.line }
    // A cell keeps its id while the marker at its start follows the edits; new cells get new ids.
    starts.forEach { line ->
      val id = known.entries.firstOrNull { it.value == line }?.key ?: nextId.incrementAndGet()
      cellStarts.getOrPut(id) { document.getLineStartOffset(line).let { document.createRangeMarker(it, it) } }
      positions[id] = CellSourcePosition(XDebuggerUtil.getInstance().createPosition(origin, line) ?: return@forEach)
    }
    indexedFiles += origin.path
  }

  fun generateCellId(cell: JupyterPsiCell): Int {
    val file = cell.containingFile.virtualFile ?: return nextId.incrementAndGet()
    val position = getCellPositionForJupyterCell(getOriginFile(file), cell) ?: return nextId.incrementAndGet()
    return getIdByPosition(cell.project, position)
  }

  fun getCellPositionById(project: Project, id: Int): CellSourcePosition? = positions[id]

  fun isFileIndexed(path: String): Boolean = path in indexedFiles

  /** The id of the cell that starts at [position]; a cell not seen before gets a new one. */
  fun getIdByPosition(project: Project, position: CellSourcePosition): Int = synchronized(positions) {
    positions.entries.firstOrNull { it.value == position }?.key
    ?: nextId.incrementAndGet().also { positions[it] = position; indexedFiles += position.start.file.path }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.service()
  }
}
