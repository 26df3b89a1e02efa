package com.intellij.jupyter.py.actions

import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.panel.DSTable
import com.jetbrains.python.debugger.PyDebugValue

/** The value behind a table: its output expression, evaluated in the frame the table reads from. Null without such a frame. */
internal fun createTableDebugValue(table: DSTable, project: Project): PyDebugValue? {
  val retriever = table.tableDataRetrieverFromDataSource ?: return null
  val frameAccessor = retriever.frameAccessor ?: return null
  val expression = retriever.panelInfo.outputExpression
  return PyDebugValue(expression, null, frameAccessor, expression)
}
