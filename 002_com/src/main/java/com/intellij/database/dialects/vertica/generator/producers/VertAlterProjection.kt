/*
 * Builds Vertica scripts for altering a projection. A rename becomes one alter projection
 * statement from the old qualified name to the new name, and comment changes go to the shared
 * comment helper with the word projection.
 */
package com.intellij.database.dialects.vertica.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.commentStatement
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.vertica.model.VertProjection
import com.intellij.database.model.ElementAlteration

class VertAlterProjection(context: ScriptingContext, elements: ElementAlteration<out VertProjection>)
  : AlterProducer<VertProjection>(context, elements) {
  override fun produceRename() = newCoding {
    +"alter projection" + fqFromName() + "rename to" + name(toNameScr())
  }

  override fun produceAlterCommentIfSupported() = commentStatement("projection")
}
