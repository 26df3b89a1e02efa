// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

/** Gives the filters run over an error output (its traceback text) of a notebook editor. */
interface JupyterErrorOutputFiltersProvider {
  fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterErrorOutputFiltersProvider> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyterErrorOutputFiltersProvider")
  }
}
