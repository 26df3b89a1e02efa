/*
 * Shows a table from the data context in a separate editor tab. The action is offered only in
 * DataSpell, only for dynamic tables that are not Kotlin dataframe or external tables, and only
 * when willUsePowerfulTable accepts the table. update decides visibility on a background thread.
 * actionPerformed builds a DataViewVirtualFile from the retriever's panel info and the created
 * debug value, then opens it with focus.
 */
package com.intellij.jupyter.py.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.python.scientific.powerfuldataviewer.editor.DataViewVirtualFile
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.willUsePowerfulTable
import com.intellij.util.PlatformUtils

class OpenDSTableInNewTab : DumbAwareAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY)
    val isDynamicTable = table?.tableDataRetrieverFromDataSource?.isDynamicTable ?: false
    // When the table or its retriever is null, the type is null, which is not in the list, so this
    // is true; the null table check below still hides the action in that case.
    val isNotKotlinTables = table?.tableDataRetrieverFromDataSource?.tableType !in listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
    val isDataSpell = PlatformUtils.isDataSpell()
    e.presentation.isEnabledAndVisible = isDynamicTable && isDataSpell && isNotKotlinTables && table != null && willUsePowerfulTable(table)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val retriever = table.tableDataRetrieverFromDataSource ?: return
    val debugValue = createTableDebugValue(table, project) ?: return
    val panelInfo = retriever.panelInfo
    val file = DataViewVirtualFile(panelInfo.editor, panelInfo.cellLinesIntervalSupplier?.invoke(), debugValue.fullName, debugValue.frameAccessor, panelInfo.outputExpression)
    FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, file), true)
  }
}
