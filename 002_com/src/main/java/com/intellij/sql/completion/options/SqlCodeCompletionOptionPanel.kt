package com.intellij.sql.completion.options

import javax.swing.table.DefaultTableModel

/** The SQL completion options: the rules that complete column references, one table row each. */
class SqlCodeCompletionOptionPanel {
  private val model = DefaultTableModel(arrayOf<Any>("Column", "Reference"), 0)
  internal val table: RuleTable = RuleTable(this).also { it.model = model }

  val ruleCount: Int get() = model.rowCount

  /** Adds an empty rule for the user to fill in. */
  fun addRule() {
    model.addRow(arrayOf<Any>("", ""))
  }
}
