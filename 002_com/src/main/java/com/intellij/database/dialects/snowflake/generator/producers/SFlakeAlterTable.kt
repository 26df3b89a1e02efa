/*
 * Generates Snowflake ALTER TABLE statements, adding data retention time and clustering key
 * changes to the inherited alteration. Two flags set at construction compare the old element with
 * the target. foldFlags appends them after the parent's flags, retention first, and produceAlter
 * emits their statements in that same order. Each statement picks its set or unset/drop form from
 * the target value.
 */
package com.intellij.database.dialects.snowflake.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.getSqlString
import com.intellij.database.dialects.base.generator.producers.AlterTable
import com.intellij.database.dialects.base.generator.producers.Flag
import com.intellij.database.dialects.snowflake.model.SFlakeTable
import com.intellij.database.model.ElementAlteration

class SFlakeAlterTable(context: ScriptingContext, elements: ElementAlteration<out SFlakeTable>) :
    AlterTable<SFlakeTable>(context, elements) {
  private val isAlterRetentionTime = Flag(element.retentionTime != to.retentionTime)
  private val isAlterClusterKey = Flag(element.clusterBy != to.clusterBy)

  override fun <T> foldFlags(f: T, acc: (T, Flag) -> T): T =
    super.foldFlags(f, acc).let { folded -> acc(folded, isAlterRetentionTime) }.let { folded -> acc(folded, isAlterClusterKey) }

  override fun produceAlter() {
    super.produceAlter()
    if (isAlterRetentionTime.v) produceAlterRetentionTime()
    if (isAlterClusterKey.v) produceAlterClusterKey()
  }

  /**
   * Addresses the table by its old name; every other statement here uses the target name.
   */
  override fun produceRename() = newCoding {
    +"alter table" + ifExists() + name(fqFromName()) + "rename to" + name(toNameScr())
  }

  override fun produceAlterComment() = newCoding {
    +"alter table" + ifExists() + name(fqToName())
    // A null target comment is removed with unset rather than set to a value.
    if (to.comment == null) {
      this + "unset comment"
    } else {
      this + ("set comment = " + to.comment?.let { getSqlString(it) })
    }
  }

  private fun produceAlterRetentionTime() = newCoding {
    +"alter table" + ifExists() + name(fqToName())
    // A negative retention time means none is set. For example, -1 gives the unset form, while 7
    // gives "set data_retention_time_in_days = 7".
    if (to.retentionTime < 0) {
      this + "unset data_retention_time_in_days"
    } else {
      this + "set data_retention_time_in_days = ${to.retentionTime}"
    }
  }

  private fun produceAlterClusterKey() = newCoding {
    +"alter table" + ifExists() + name(fqToName())
    // A null target cluster key drops clustering instead of setting an empty key.
    if (to.clusterBy == null) {
      this + "drop clustering key"
    } else {
      this + "cluster by (" - to.clusterBy - ")"
    }
  }
}
