// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType

object JupyterLanguage : Language("Jupyter") {
  override val extensions: List<String> get() = listOf("ipynb")
}

object JupyterFileType : LanguageFileType(JupyterLanguage) {
  override val name: String get() = "Jupyter"
  override val defaultExtension: String get() = "ipynb"
}

/** Jupyter notebooks (.ipynb) are of the Jupyter file type. */
val FileType.isJupyterLanguage: Boolean get() = name == "Jupyter"
