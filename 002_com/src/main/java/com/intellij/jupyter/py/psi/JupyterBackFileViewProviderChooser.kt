/*
 * Hooks JupyterBackFileViewProvider into the Jupyter view-provider factory, claiming only requests
 * for back providers and ignoring the language and event-system flag when building one.
 */
package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.jupyter.JupyterFileViewProviderFactory

class JupyterBackFileViewProviderChooser : JupyterFileViewProviderFactory.Chooser {
  override fun isApplicable(file: VirtualFile, isBackProvider: Boolean): Boolean = isBackProvider

  override fun createFileViewProvider(file: VirtualFile, language: Language?, manager: PsiManager, eventSystemEnabled: Boolean): FileViewProvider =
    JupyterBackFileViewProvider(manager, file)
}
