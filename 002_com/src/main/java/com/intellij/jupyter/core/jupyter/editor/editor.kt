// Stand-in for the host (Jupyter plug-in, editor actions): called members only. Kept in this tree
// because it refers to the project's own JupyterManagedServerConfiguration.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.module.ModuleUtilCore
import com.jetbrains.python.sdk.getBasePath
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration

/**
 * The managed server of the event's file: its module's, serving the module's folder and named by it,
 * as the Add Jupyter Server dialog starts it.
 */
fun AnActionEvent.getJupyterManagedServerConfiguration(): JupyterManagedServerConfiguration? {
  val project = getData(CommonDataKeys.PROJECT) ?: return null
  val file = getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
  val module = ModuleUtilCore.findModuleForFile(file, project) ?: return null
  val path = getBasePath(module) ?: return null
  return JupyterManagedServerConfiguration(module, path, path)
}
