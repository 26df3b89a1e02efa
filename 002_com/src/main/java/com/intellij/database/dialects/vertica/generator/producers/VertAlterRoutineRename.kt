/*
 * A function object that, given a coding adapter, writes a routine rename statement from the
 * wrapped VertAlterRoutine: its routine kind, old qualified name, argument list and new name.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext

internal class VertAlterRoutineRename(private val routine: VertAlterRoutine) : (ScriptingContext.NewCodingAdapter) -> Unit {
  override fun invoke(newCoding: ScriptingContext.NewCodingAdapter) {
    with(newCoding) {
      // routine signature follows the name directly
      +"alter" + rType(routine.element) + routine.fqFromName() - { argumentsList(routine.element) } + "rename to" + name(routine.toNameScr())
    }
  }
}
