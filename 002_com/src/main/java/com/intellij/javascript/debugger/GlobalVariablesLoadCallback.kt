/*
 * Fills the global-variable completion holder from loaded debugger variables. Under a read action,
 * it maps each variable's backend value type to a PSI type name and adds a lookup element, with an
 * icon when the variable has a value.
 */
package com.intellij.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableView

internal class GlobalVariablesLoadCallback(private val viewSupport: DebuggerViewSupport, private val holder: GlobalVariablesHolder) : Function1<List<Variable>, Boolean> {
  override fun invoke(variables: List<Variable>): Boolean {
    if (viewSupport.vm != null && !variables.isEmpty()) {
      ApplicationManager.getApplication().runReadAction(Computable {
        for (variable in variables) {
          val name = variable.name
          // Variables whose type has no PSI mapping are skipped.
          val psiTypeName = backendTypeNameToPsiTypeName(variable.value) ?: continue
          // Only names not yet in the map get a lookup element, so repeated loads add no
          // duplicates, while an existing name still has its type replaced.
          if (holder.nameToPsiTypeName.put(name, psiTypeName) == null) {
            // withIcon returns a new builder, which is the one kept.
            val lookupItem = LookupElementBuilder.create(name).let { builder ->
              variable.value?.let { builder.withIcon(VariableView.getIcon(it)) } ?: builder
            }
            holder.lookupElements.add(lookupItem)
          }
        }
      })
    }
    return true
  }
}
