package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.psi.PsiDirectory

class JupyterCreateFileAction {
  companion object {
    /**
     * Values of the "Jupyter Notebook" template for a new notebook in [directory]: its kernel is the
     * template's own, so nothing beyond the default properties is needed.
     */
    fun createTemplateValues(directory: PsiDirectory?): Map<String, String> = emptyMap()
  }
}
