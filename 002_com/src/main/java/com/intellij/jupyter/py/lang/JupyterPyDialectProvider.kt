/*
 * Maps Python-based languages, kernel names starting with "python", kernel-spec languages starting
 * with "python" and the "text/x-python" MIME type onto JupyterPyDialect, returning null for every
 * other input.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.jupyter.lang.JupyterDialectProvider

class JupyterPyDialectProvider : JupyterDialectProvider {
  override fun getJupyterDialect(language: Language): Language? = if (language.isKindOf(PythonLanguage.getInstance())) JupyterPyDialect
  else null

  /**
   * This is a prefix test, so kernels such as "python3" match. The MIME check below needs an exact
   * string instead.
   */
  override fun getJupyterDialectByKernelName(kernelName: String): Language? = if (kernelName.startsWith("python")) JupyterPyDialect
  else null

  override fun getJupyterDialectByKernelSpecLanguage(language: String): Language? = if (language.startsWith("python")) JupyterPyDialect
  else null

  override fun getLanguageFromMimeType(mimeType: String): Language? = if (mimeType == "text/x-python") JupyterPyDialect
  else null

  override fun getDefaultDialect(): Language = JupyterPyDialect

}
