/*
 * Supplies filters for error output in notebook editors: Python notebooks get a link filter and an
 * install-package filter, and any other notebook gets none.
 */
package com.intellij.jupyter.py.editor.outputs

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.error.JupyterErrorOutputFiltersProvider
import com.intellij.jupyter.py.editor.outputs.error.PythonInstallPackageFilter
import com.intellij.jupyter.py.editor.outputs.error.PythonLinkFilter
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.editor.impl.EditorImpl

class PythonJupyterErrorOutputFiltersProvider : JupyterErrorOutputFiltersProvider {
  override fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter> {
    // The language is null when the file is not a backed notebook, so such editors get the empty
    // list; the exception type and value are not used.
    val language = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile)?.notebook?.language
    if (language == JupyterPyDialect) {
      return listOf(
        PythonLinkFilter(editor),
        PythonInstallPackageFilter(editor)
      )
    }
    else {
      return emptyList()
    }
  }
}
