/*
 * Inserts a code cell below, passing DOWN, CODE and "sql" to NotebookCellBorderInsertBelowAction
 * rather than NotebookInsertCell.
 */
package com.intellij.pycharm.ds.jupyter.customCells.ui.actions

import com.intellij.jupyter.core.core.impl.actions.insert.NotebookCellBorderInsertBelowAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

/**
 * Internal, so it is visible only within this module.
 */
internal class NotebookInsertSQLCellBelowActionNew : NotebookCellBorderInsertBelowAction(
  ActionDestination.DOWN, NotebookCellLines.CellType.CODE, "sql"
)
