/*
 * Opens the dialog for adding a remote Jupyter server, given the current project and the module
 * from the action context. The companion holds the action's registered ID and looks the instance
 * up through ActionManager.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.jupyter.py.ui.remote.AddRemoteJupyterDialog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.DumbAware

class AddRemoteJupyterAction : AnAction(), DumbAware {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    AddRemoteJupyterDialog(project, e.getData(PlatformCoreDataKeys.MODULE)).show()
  }

  companion object {
    const val ID = "AddRemoteJupyter"

    /**
     * This throws IllegalStateException when no action is registered under ID.
     */
    fun getInstance(): AnAction = ActionManager.getInstance().getAction(ID)
                                  ?: error("Failed to get action id=$ID")
  }
}
