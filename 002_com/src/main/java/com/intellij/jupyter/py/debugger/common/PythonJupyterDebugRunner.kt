/*
 * Offers the Jupyter debug runner only for notebooks that can be debugged locally. A notebook is
 * suitable when its file is on the local file system, the SDK is not remote and the notebook
 * language is exactly the Jupyter Python dialect. When suitable, every request returns the shared
 * JupyterDebugRunner instance.
 */
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.py.debugger.JupyterDebugRunner
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonSdkUtil
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugRunnerProvider
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.NotebookDebugRunner

class PythonJupyterDebugRunner : JupyterDebugRunnerProvider {
  override fun isSuitable(sdk: Sdk?, virtualFile: VirtualFile): Boolean {
    // Uses equality rather than isKindOf, so dialects other than JupyterPyDialect are rejected.
    return virtualFile.isInLocalFileSystem && !PythonSdkUtil.isRemote(sdk) && virtualFile.getNotebook().language == JupyterPyDialect
  }

  override fun getDebugRunner(project: Project, virtualFile: VirtualFile): NotebookDebugRunner = JupyterDebugRunner.getInstance()
}
