package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.vfs.VirtualFile

/** Lets a plug-in keep Jupyter actions from being promoted over others in some files. */
interface JupyterEditorActionPromoterExtension {
  fun shouldPromoteJupyterActionsInFile(virtualFile: VirtualFile): Boolean
}
