// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.extensions

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

object JupyterPsiCellExt {
  /** The notebook file the cell belongs to. */
  fun JupyterPsiCell.getJupyterBackedVirtualFile(): VirtualFile? = containingFile.virtualFile
}
