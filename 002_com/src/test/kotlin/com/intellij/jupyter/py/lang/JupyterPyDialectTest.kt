/*
 * Checks the JupyterDialectProvider and NotebookSpecification extensions registered for Python
 * notebooks: which languages, kernel names, kernelspec languages and MIME types map to
 * JupyterPyDialect, and how the notebook specification is configured. Each extension is taken with
 * single, so a test fails if none or more than one is registered.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.core.api.lang.NotebookSpecification
import org.jetbrains.plugins.notebooks.jupyter.lang.JupyterDialectProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterPyDialectTest {
  private val provider = JupyterDialectProvider.EP_NAME.extensionList.single()

  @Test
  fun `Python by language, kernel name, kernelspec or MIME type gives the dialect, others nothing`() {
    assertEquals(JupyterPyDialect, provider.getJupyterDialect(PythonLanguage))
    assertEquals(JupyterPyDialect, provider.getJupyterDialectByKernelName("python3"))
    assertEquals(JupyterPyDialect, provider.getJupyterDialectByKernelSpecLanguage("python"))
    assertEquals(JupyterPyDialect, provider.getLanguageFromMimeType("text/x-python"))
    assertNull(provider.getJupyterDialect(Language("R")))
    // Kernel names are matched case-sensitively: python3 maps to the dialect, Python3 does not.
    assertNull(provider.getJupyterDialectByKernelName("Python3"))
    assertNull(provider.getJupyterDialectByKernelSpecLanguage("julia"))
    assertNull(provider.getLanguageFromMimeType("text/x-r-source"))
    // With nothing to match against, the provider still falls back to the Python dialect.
    assertEquals(JupyterPyDialect, provider.getDefaultDialect())
    assertTrue(JupyterPyDialect.isKindOf(PythonLanguage))
  }

  @Test
  fun `the Python notebook supports only the dialect, without cell separators`() {
    val spec = NotebookSpecification.EP_NAME.extensionList.single()
    // The notebook specification lists only this dialect as a supported language.
    assertEquals(setOf(JupyterPyDialect), spec.supportedLanguages)
    assertEquals(false, spec.showCellSeparators)
  }
}
