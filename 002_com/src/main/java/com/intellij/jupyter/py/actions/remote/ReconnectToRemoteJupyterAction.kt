/*
 * Reconnects to the remote Jupyter server behind the selected remote notebook file. It removes
 * that server's connection settings from the project settings and then adds the same settings
 * back. update shows the action only when the file's remote path is an authority.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.DumbAware
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings

class ReconnectToRemoteJupyterAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // This is a hard cast, so it relies on update having shown the action only for remote files;
    // any other file would throw ClassCastException.
    val file = e.getData(LangDataKeys.VIRTUAL_FILE) as JupyterRemoteVirtualFile
    val jupyterConnectionParametersSettings = JupyterConnectionParametersSettings.getInstance(project)
    val connectionSettings = jupyterConnectionParametersSettings.getConnectionSettingsForAuthority(file.remotePath.authority)
    // If no settings match the authority, nothing happens. Removal must come before re-adding the
    // same object.
    if (connectionSettings != null) {
      jupyterConnectionParametersSettings.removeRemoteServer(connectionSettings)
      jupyterConnectionParametersSettings.addRemoteServer(connectionSettings)
    }
  }

  override fun update(e: AnActionEvent) {
    val file = e.getData(LangDataKeys.VIRTUAL_FILE) as? JupyterRemoteVirtualFile
    if (file != null) {
      e.presentation.isEnabledAndVisible = file.remotePath.isAuthority
    }
    else {
      e.presentation.isEnabledAndVisible = false
    }
  }
}
