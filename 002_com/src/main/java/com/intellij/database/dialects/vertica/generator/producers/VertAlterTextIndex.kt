/*
 * Handles alterations of a Vertica index model element. Its rename statement uses alter table with
 * the old qualified name and the new name, and comment changes go to the shared helper with the
 * word table.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.commentStatement
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.vertica.model.VertIndex
import com.intellij.database.model.ElementAlteration

class VertAlterTextIndex(context: ScriptingContext, elements: ElementAlteration<out VertIndex>) : AlterProducer<VertIndex>(context, elements) {
  override fun produceRename() = newCoding {
    +"alter table" + fqFromName() + "rename to" + name(toNameScr())
  }

  override fun produceAlterComment() = commentStatement("table")
}
