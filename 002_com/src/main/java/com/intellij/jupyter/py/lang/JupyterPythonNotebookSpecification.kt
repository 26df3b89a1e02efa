/*
 * Declares that Python notebooks show no cell separators and support only the JupyterPyDialect
 * language.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.py.psi.JupyterPyDialect
import org.jetbrains.plugins.notebooks.core.api.lang.NotebookSpecification

class JupyterPythonNotebookSpecification : NotebookSpecification {
  override val showCellSeparators: Boolean
    get() = false

  override val supportedLanguages: Set<JupyterPyDialect> = setOf(JupyterPyDialect)
}
