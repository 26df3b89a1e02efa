// Stand-in for the host (Jupyter plug-in, server configuration screens): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.configuration

import com.intellij.openapi.projectRoots.Sdk
import javax.swing.ListCellRenderer

/** Renders interpreters in the Jupyter server settings (extension `org.jetbrains.plugins.notebooks.pySdkListCellRendererProvider`). */
interface PySdkListCellRendererProvider {
  fun getRenderer(sdk: Sdk?): ListCellRenderer<Any?>
}
