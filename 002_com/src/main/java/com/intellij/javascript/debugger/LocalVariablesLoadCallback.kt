/*
 * Rebuilds the local-variable completion data from each newly loaded variable list, under a read
 * action.
 */
package com.intellij.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableView

internal class LocalVariablesLoadCallback(private val holder: LocalVariablesHolder) : Function1<List<Variable>, Boolean> {
  override fun invoke(variables: List<Variable>): Boolean {
    if (holder.viewSupport.vm != null && !variables.isEmpty()) {
      ApplicationManager.getApplication().runReadAction(Computable {
        // Both collections are cleared first, so only the latest list remains; an empty list or
        // missing VM leaves the previous contents untouched.
        holder.nameToPsiTypeName.clear()
        holder.lookupElements.clear()
        holder.lookupElements.ensureCapacity(variables.size)

        for (variable in variables) {
          val name = variable.name
          // Variables whose value has no PSI type mapping are skipped entirely, so they get
          // neither a type entry nor a lookup element.
          holder.nameToPsiTypeName.put(name, backendTypeNameToPsiTypeName(variable.value) ?: continue)

          // withIcon returns a new builder, which is the one kept.
          val lookupElement = LookupElementBuilder.create(name).let { builder ->
            variable.value?.let { builder.withIcon(VariableView.getIcon(it)) } ?: builder
          }
          holder.lookupElements.add(lookupElement)
        }
      })
    }

    return true
  }
}
