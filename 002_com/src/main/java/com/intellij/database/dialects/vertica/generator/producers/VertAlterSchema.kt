/*
 * Produces Vertica schema alterations. Beyond the base schema changes, it records owner and
 * privilege-inheritance differences as flags and writes one extra statement for each flag that is
 * set.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.commentStatement
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.AlterSchema
import com.intellij.database.dialects.base.generator.producers.Flag
import com.intellij.database.dialects.vertica.model.VertSchema
import com.intellij.database.model.ElementAlteration
import com.intellij.database.script.generator.ScriptingOptionStatic

class VertAlterSchema(context: ScriptingContext, elements: ElementAlteration<out VertSchema>) : AlterSchema<VertSchema>(context, elements) {
  /**
   * Set only when both sides have an owner and the owners differ, so a null owner on either side
   * yields no owner statement.
   */
  private val isAlterOwner = Flag(element.owner != null && to.owner != null && element.owner != to.owner)
  private val isAlterInherit = Flag(element.isInheritPrivileges != to.isInheritPrivileges)

  /**
   * Adds the inheritance flag and then the owner flag to the flags folded by the base class.
   */
  override fun <T> foldFlags(f: T, acc: (T, Flag) -> T): T = acc(acc(super.foldFlags(f, acc), isAlterInherit), isAlterOwner)

  override fun produceAlter() {
    // Base alterations are written first, then the owner change, then the inheritance change.
    super.produceAlter()
    if (isAlterOwner.v) produceAlterOwner()
    if (isAlterInherit.v) produceAlterInherit()
  }

  override fun produceRename() = newCoding {
    +"alter schema" + fqFromName() + "rename to" + name(toNameScr())
  }

  /**
   * Addresses the schema by its target name, and adds cascade only when the CASCADE option is on.
   */
  private fun produceAlterOwner() = newCoding {
    +"alter schema" + fqToName() + "owner to" + name(quote(to.owner, true)) + "cascade".takeIf { options[ScriptingOptionStatic.CASCADE] }
  }

  /**
   * A target isInheritPrivileges of true gives default include privileges, and false gives default
   * exclude privileges.
   */
  private fun produceAlterInherit() = newCoding {
    +"alter schema" + fqToName() + "default" + (if (to.isInheritPrivileges) "include" else "exclude") + "privileges"
  }

  override fun produceAlterComment() = commentStatement("schema")
}
