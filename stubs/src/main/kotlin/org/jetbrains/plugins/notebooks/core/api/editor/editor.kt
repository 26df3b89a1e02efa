// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.core.api.editor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Gives the highlighter for the code cells of a notebook; null when the notebook is not its own. */
interface JupyterSyntaxHighlighterProvider {
  fun getSyntaxHighlighter(project: Project?, file: VirtualFile?): SyntaxHighlighter?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterSyntaxHighlighterProvider> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterSyntaxHighlighterProvider")
  }
}
