// Stand-in for the host (the Jupyter Python plug-in's DAP package; it holds no file of the first
// commit): called members only.
package com.intellij.jupyter.py.dap

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.util.concurrent.ConcurrentHashMap

object JupyterPyDapBundle : com.intellij.DynamicBundle("messages.JupyterPyDapBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

/** The text each cell of a notebook had when it was last run under the debugger. */
class JupyterDebugExecutedCellStore private constructor() {
  private val texts = ConcurrentHashMap<NotebookIntervalPointer, String>()

  fun registry(cell: NotebookIntervalPointer, text: String) { texts[cell] = text }

  fun getText(cell: NotebookIntervalPointer): String? = texts[cell]

  val cells: Set<NotebookIntervalPointer> get() = texts.keys

  companion object {
    private val stores = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterDebugExecutedCellStore>()

    @JvmStatic
    fun getForFile(file: BackedNotebookVirtualFile): JupyterDebugExecutedCellStore = stores.computeIfAbsent(file) { JupyterDebugExecutedCellStore() }
  }
}
