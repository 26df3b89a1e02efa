/*
 * Reuses the SQL insert-above action, but flags its template presentation so toolbars show its
 * text.
 */
package com.intellij.pycharm.ds.jupyter.customCells.ui.actions

import com.intellij.openapi.actionSystem.ex.ActionUtil

class NotebookCellBorderInsertSQLCellAboveAction : NotebookInsertSQLCellAboveAction() {
  init {
    this.templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true);
  }
}
