/*
 * Wraps the lookup of the module that should run a Jupyter server for a file as a
 * ThrowableComputable, so the lookup can be handed over and computed later.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.getModuleToRunJupyterServer

private class JupyterGuessModuleComputable(
  private val project: Project,
  private val virtualFile: VirtualFile
) : ThrowableComputable<Module?, Throwable> {
  override fun compute(): Module? = getModuleToRunJupyterServer(project, virtualFile)
}
