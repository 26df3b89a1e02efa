/*
 * Supplies the renderer for Python SDK lists. With no SDK it returns a plain
 * PySdkListCellRenderer; otherwise the renderer gets a project-default label filled with the SDK's
 * name.
 */
package com.intellij.jupyter.py.connections

import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.PyBundle
import com.jetbrains.python.sdk.PySdkListCellRenderer
import org.jetbrains.plugins.notebooks.jupyter.connections.configuration.PySdkListCellRendererProvider
import javax.swing.ListCellRenderer

class PySdkListCellRendererProviderImpl : PySdkListCellRendererProvider {
  override fun getRenderer(sdk: Sdk?): ListCellRenderer<Any?> {
    return if (sdk == null) {
      PySdkListCellRenderer()
    } else {
      @Suppress("DialogTitleCapitalization")
      PySdkListCellRenderer(PyBundle.message("python.sdk.rendering.project.default.0", sdk.name), sdk)
    }
  }
}
