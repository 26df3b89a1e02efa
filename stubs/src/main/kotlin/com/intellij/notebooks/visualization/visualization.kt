// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }
}
