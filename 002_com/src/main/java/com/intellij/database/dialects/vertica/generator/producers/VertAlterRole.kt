/*
 * Generates Vertica role alterations; a rename emits an alter role statement from the current
 * qualified name to the new name.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.UNSUPPORTED
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.vertica.model.VertRole
import com.intellij.database.model.ElementAlteration
import com.intellij.database.script.generator.ScriptingCapabilities

class VertAlterRole(context: ScriptingContext, elements: ElementAlteration<out VertRole>) : AlterProducer<VertRole>(context, elements) {
  override fun produceRename() = newCoding {
    +"alter role" + fqFromName() + "rename to" + name(toNameScr())
  }

  /**
   * Comment alteration is reported as unsupported for roles, so the base producer gets no comment
   * capability from this class.
   */
  override fun canAlterComment(): ScriptingCapabilities.VersionedCapability<Boolean> = UNSUPPORTED
}
