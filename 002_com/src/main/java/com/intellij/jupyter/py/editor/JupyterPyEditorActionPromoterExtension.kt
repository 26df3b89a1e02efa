/*
 * Allows Jupyter editor actions to be promoted in any file except those that
 * PydevConsoleRunnerUtil identifies as inline console views.
 */
package com.intellij.jupyter.py.editor

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.console.PydevConsoleRunnerUtil
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionPromoterExtension

class JupyterPyEditorActionPromoterExtension : JupyterEditorActionPromoterExtension {
  override fun shouldPromoteJupyterActionsInFile(virtualFile: VirtualFile): Boolean {
    // No Jupyter Actions if it's an inline console
    return !PydevConsoleRunnerUtil.isConsoleView(virtualFile)
  }
}
