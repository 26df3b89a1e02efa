/*
 * Inserts a code cell below the current one by passing DOWN, CODE and "sql" to NotebookInsertCell.
 */
package com.intellij.pycharm.ds.jupyter.customCells.ui.actions

import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCell
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

/**
 * Declared open so that the toolbar border variant can extend it.
 */
open class NotebookInsertSQLCellBelowAction : NotebookInsertCell(
  ActionDestination.DOWN, NotebookCellLines.CellType.CODE, "sql"
)
