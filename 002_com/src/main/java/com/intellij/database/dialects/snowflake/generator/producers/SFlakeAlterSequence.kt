/*
 * Generates Snowflake ALTER SEQUENCE statements, adding an increment change to the inherited
 * rename and comment handling. A flag set at construction records whether the old and target
 * increments differ. foldFlags reports it after the parent's flags, and produceAlter emits the
 * increment statement after the parent's output.
 */
package com.intellij.database.dialects.snowflake.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.getSqlString
import com.intellij.database.dialects.base.generator.producers.AlterSequence
import com.intellij.database.dialects.base.generator.producers.Flag
import com.intellij.database.dialects.snowflake.model.SFlakeSequence
import com.intellij.database.model.ElementAlteration

class SFlakeAlterSequence(context: ScriptingContext, elements: ElementAlteration<out SFlakeSequence>) :
    AlterSequence<SFlakeSequence>(context, elements) {
  /**
   * A sequence gaining or losing its identity also counts as a change here, as long as one side
   * has an increment.
   */
  private val isAlterIncrement = Flag(element.sequenceIdentity?.increment != to.sequenceIdentity?.increment)

  /**
   * The parent's flags are folded first, then this one.
   */
  override fun <T> foldFlags(f: T, acc: (T, Flag) -> T): T =
    acc(super.foldFlags(f, acc), isAlterIncrement)

  override fun produceAlter() {
    super.produceAlter()
    when {
      isAlterIncrement.v -> produceAlterIncrement()
    }
  }

  /**
   * Uses the old qualified name, because the sequence still has it when the rename runs.
   */
  override fun produceRename() = newCoding {
    +"alter sequence" + ifExists() + name(fqFromName()) + "rename to" + name(toNameScr())
  }

  override fun produceAlterComment() = newCoding {
    +"alter sequence" + ifExists() + name(fqToName()) + "set comment =" + getSqlString(to.comment.orEmpty())
  }

  private fun produceAlterIncrement() = newCoding {
    +"alter sequence" + ifExists() + name(fqToName()) + "increment by" + to.sequenceIdentity?.increment?.toString()
  }
}
