// Stand-in for the host (database plug-in core, schema editor): called members only.
package com.intellij.database.schemaEditor.model.state

import com.intellij.database.model.properties.BasicReference
import com.intellij.database.schemaEditor.ElementMatcher

/** The editor field of a reference: the chosen target, its reference and the text shown. */
class DbReferenceModelState {
  var isEnabled: Boolean = true
  var targetId: ElementMatcher.ElementIdentity<*>? = null
    private set
  var actualRef: BasicReference? = null
    private set
  var value: String = ""
    private set

  fun setTargetId(targetId: ElementMatcher.ElementIdentity<*>?, ref: BasicReference?, text: String) {
    this.targetId = targetId
    actualRef = ref
    value = text
  }

  fun updateRef(ref: BasicReference?, text: String) {
    actualRef = ref
    value = text
  }
}
