// Stand-in for the host (scientific tables plug-in): called members only.
package com.intellij.scientific.tables.panel

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.Editor
import com.intellij.scientific.tables.api.DSTableDataType
import com.jetbrains.python.debugger.PyFrameAccessor

/** Where a table panel shows its data: the notebook editor, the cell's lines, and the expression whose value it shows. */
class DSTablePanelInfo(val editor: Editor?, val cellLinesIntervalSupplier: (() -> IntRange?)?, val outputExpression: String)

/** Reads a table's data from its source; a dynamic table reads pages on demand from the frame. */
class DSTableDataRetriever(val isDynamicTable: Boolean, val tableType: DSTableDataType, val panelInfo: DSTablePanelInfo,
                           val frameAccessor: PyFrameAccessor?)

/** A table shown in an output or a viewer. */
class DSTable(val tableDataRetrieverFromDataSource: DSTableDataRetriever?)

@JvmField
val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DS_TABLE_DATA_KEY")
