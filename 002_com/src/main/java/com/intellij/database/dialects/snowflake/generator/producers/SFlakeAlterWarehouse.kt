/*
 * Generates Snowflake ALTER WAREHOUSE statements for a warehouse whose target state `to` differs
 * from the current `element`. Each changed attribute gets a Flag, and the three flags are added to
 * the base producer's flags. produceAlter runs the base steps first, then emits one separate
 * statement per flagged attribute. Rename addresses the warehouse by its old qualified name, while
 * every other statement uses the new one.
 */
package com.intellij.database.dialects.snowflake.generator.producers

import com.intellij.database.dialects.base.generator.getSqlString
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.base.generator.producers.Flag
import com.intellij.database.dialects.snowflake.model.SFlakeWarehouse
import com.intellij.database.model.ElementAlteration

class SFlakeAlterWarehouse(context: ScriptingContext, elements: ElementAlteration<out SFlakeWarehouse>) : AlterProducer<SFlakeWarehouse>(context, elements) {
  /**
   * Each flag is true only when the attribute differs. For example, a change to size alone yields
   * a single set warehouse_size statement.
   */
  private val isAlterSize = Flag(element.size != to.size)
  private val isAlterResume = Flag(element.isAutoResume != to.isAutoResume)
  private val isAlterSuspend = Flag(element.autoSuspend != to.autoSuspend)

  /**
   * The three local flags are appended after the base flags, so any fold over this producer's
   * flags also counts these changes.
   */
  override fun <T> foldFlags(f: T, acc: (T, Flag) -> T): T {
    val accumulated = super.foldFlags(f, acc)
    return acc(acc(acc(accumulated, isAlterSize), isAlterResume), isAlterSuspend)
  }

  override fun produceAlter() {
    super.produceAlter()
    // Statements come out in a fixed order: size, then auto_resume, then auto_suspend.
    if (isAlterSize.v) produceAlterSize()
    if (isAlterResume.v) produceAlterResume()
    if (isAlterSuspend.v) produceAlterSuspend()
  }

  override fun produceRename() {
    newCoding {
      +"alter warehouse" + ifExists() + name(fqFromName()) + "rename to" + name(toNameScr())
    }
  }

  override fun produceAlterComment() {
    newCoding {
      +"alter warehouse" + ifExists() + name(fqToName())
      // A null target comment unsets the comment instead of writing an empty string.
      if (to.comment == null) this + "unset comment"
      else this + "set comment = ${to.comment?.let { getSqlString(it) }}"
    }
  }

  private fun produceAlterSize() {
    newCoding {
      +"alter warehouse" + ifExists() + name(fqToName())
      if (to.size == null) this + "unset warehouse_size"
      else this + "set warehouse_size = ${to.size}"
    }
  }

  private fun produceAlterResume() {
    newCoding {
      +"alter warehouse" + ifExists() + name(fqToName()) + "set auto_resume = ${to.isAutoResume}"
    }
  }

  private fun produceAlterSuspend() {
    newCoding {
      +"alter warehouse" + ifExists() + name(fqToName())
      // A zero or negative value counts as no auto-suspend. For example, 0 gives "unset
      // auto_suspend" and 300 gives "set auto_suspend = 300".
      if (to.autoSuspend <= 0) this + "unset auto_suspend"
      else this + "set auto_suspend = ${to.autoSuspend}"
    }
  }
}
