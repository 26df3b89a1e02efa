/*
 * Helpers for Python notebooks. isPythonNotebook returns false for a null file, for a file without
 * a notebook, or for a non-Python language, and accepts Python dialects through isKindOf.
 * getCellPositionForJupyterCell turns a cell's start offset into an editor line and then into a
 * debugger source position, and returns null if no Jupyter editor is open for the file.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.py.debugger.CellSourcePosition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterEditorByOriginalVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

internal fun isPythonNotebook(virtualFile: VirtualFile?): Boolean {
  if (virtualFile == null) {
    return false
  }
  val notebook = virtualFile.getNotebook()
  return notebook?.language?.isKindOf(PythonLanguage.INSTANCE) == true
}

internal fun getCellPositionForJupyterCell(file: VirtualFile,
                                  cell: JupyterPsiCell): CellSourcePosition? {
  val editor = getJupyterEditorByOriginalVirtualFile(file) ?: return null
  val logicalPos = editor.offsetToLogicalPosition(cell.textRange.startOffset) ?: return null
  val sourcePosition = XDebuggerUtil.getInstance().createPosition(file, logicalPos.line) ?: return null
  return CellSourcePosition(sourcePosition)
}
