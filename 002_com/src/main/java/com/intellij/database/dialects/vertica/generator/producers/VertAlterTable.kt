/*
 * A Vertica table alteration producer that overrides only the rename and comment output of the
 * base table producer.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.commentStatement
import com.intellij.database.dialects.base.generator.producers.AlterTable
import com.intellij.database.dialects.vertica.model.VertTable
import com.intellij.database.model.ElementAlteration

class VertAlterTable(context: ScriptingContext, elements: ElementAlteration<out VertTable>) : AlterTable<VertTable>(context, elements) {
  override fun produceRename() = newCoding {
    // The statement head comes from the base alterFromTable, and the rename to clause and the new
    // name are appended to it.
    alterFromTable() + "rename to" + name(toNameScr())
  }

  override fun produceAlterComment() = commentStatement("table")
}
