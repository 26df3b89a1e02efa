/*
 * Generates Vertica sequence alterations on top of the base sequence producer. Only two things are
 * overridden: a rename emits alter sequence from the old qualified name to the new name, and
 * comment changes go to the shared helper with the word sequence.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.commentStatement
import com.intellij.database.dialects.base.generator.producers.AlterSequence
import com.intellij.database.dialects.vertica.model.VertSequence
import com.intellij.database.model.ElementAlteration

class VertAlterSequence(context: ScriptingContext, elements: ElementAlteration<out VertSequence>) : AlterSequence<VertSequence>(context, elements) {
  override fun produceRename() = newCoding {
    +"alter sequence" + fqFromName() + "rename to" + name(toNameScr())
  }

  override fun produceAlterComment() = commentStatement("sequence")
}
