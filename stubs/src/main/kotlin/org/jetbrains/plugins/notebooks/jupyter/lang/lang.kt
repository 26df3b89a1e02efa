// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/** Gives the notebook language (a dialect) for a kernel; registered as `com.intellij.jupyter.dialectProvider`. */
interface JupyterDialectProvider {
  fun getJupyterDialect(language: Language): Language?
  fun getJupyterDialectByKernelName(kernelName: String): Language?
  fun getJupyterDialectByKernelSpecLanguage(language: String): Language?
  fun getLanguageFromMimeType(mimeType: String): Language?
  fun getDefaultDialect(): Language

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterDialectProvider> = ExtensionPointName.create("com.intellij.jupyter.dialectProvider")
  }
}
