/*
 * Builds the alteration script for a changed VertRoutine, reusing AlterProducer for every step
 * except renaming.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.vertica.model.VertRoutine
import com.intellij.database.model.ElementAlteration

class VertAlterRoutine(context: ScriptingContext, elements: ElementAlteration<out VertRoutine>) : AlterProducer<VertRoutine>(context, elements) {
  /**
   * A rename is emitted as a VertAlterRoutineRename coding built on this producer.
   */
  override fun produceRename() = newCoding(VertAlterRoutineRename(this))
}
