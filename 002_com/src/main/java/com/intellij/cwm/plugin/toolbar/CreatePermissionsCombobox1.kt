/*
 * Edits the project's excluded files through a dialog, saves a rebuilt permission model, then runs
 * a registered action with the caller's event. Only the exclusion list can change; file, terminal,
 * run and tool-window access are copied unchanged from the current model.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsFilesDialog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.permissions.PermissionModel

internal class CreatePermissionsCombobox1(private val project: Project, private val event: AnActionEvent) : () -> Unit {
  override fun invoke() {
    val permissionsManager = CwmSharedPermissionManager.getInstance(project)
    val projectPermissions = permissionsManager.getProjectPermissionModel(project)

    // A mutable copy is handed to the dialog, and that same list becomes the exclusions in the
    // saved model.
    val exclusionList = projectPermissions.excludedFiles.toMutableList()
    // The dialog's return value is ignored, so the model is reapplied whether the dialog was
    // confirmed or cancelled.
    PermissionsFilesDialog(project, exclusionList).showAndGet()
    permissionsManager.applyProjectPermissionModel(
      project,
      PermissionModel.create(exclusionList,
                             projectPermissions.fileAccess,
                             projectPermissions.terminalAccess,
                             projectPermissions.runAccess,
                             projectPermissions.toolWindowAccess)
    )

    val actionManager = ActionManager.getInstance()
    // The double-bang throws if no action is registered under actionId; the caller's event is
    // passed through unchanged.
    actionManager.getAction(actionId)!!.actionPerformed(event)
  }

  companion object {
    /**
     * Computed once, when the companion object is initialized.
     */
    private val actionId = decodeString("", 49, intArrayOf(121, 54, 34, 23, 70, 106, 88))
  }
}

// The string is stored XOR-encoded and decoded once when the class is loaded.
private fun decodeString(encoded: String, seed: Int, keys: IntArray): String =
  String(CharArray(encoded.length) { i -> (encoded[i].code xor (seed xor keys[i % keys.size])).toChar() }).intern()
