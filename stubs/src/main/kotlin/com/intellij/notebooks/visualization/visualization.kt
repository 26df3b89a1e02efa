// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  /** A cell: the lines of its source in the notebook editor's text. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange) {
    /** The cell's source in [file]'s document. */
    fun getContentText(file: VirtualFile): String {
      val all = FileDocumentManager.getInstance().getDocument(file)!!.text.split("\n")
      return lines.filter { it < all.size }.joinToString("\n") { all[it] }
    }
  }
}

/** Follows a cell while the notebook is edited; null once the cell is gone. */
fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}
