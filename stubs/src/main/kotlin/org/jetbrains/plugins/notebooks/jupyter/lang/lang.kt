// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/** Maps a notebook's language, kernel name, kernelspec language or MIME type to a cell-code dialect; null when not its own. */
interface JupyterDialectProvider {
  fun getJupyterDialect(language: Language): Language?
  fun getJupyterDialectByKernelName(kernelName: String): Language?
  fun getJupyterDialectByKernelSpecLanguage(language: String): Language?
  fun getLanguageFromMimeType(mimeType: String): Language?
  fun getDefaultDialect(): Language

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterDialectProvider> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterDialectProvider")
  }
}
