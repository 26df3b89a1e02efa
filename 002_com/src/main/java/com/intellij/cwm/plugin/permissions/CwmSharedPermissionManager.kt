/*
 * Keeps one permission model per project, read and replaced through the service. Every getter
 * returns the model applied last, or at first a model with no excluded files.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rdserver.permissions.PermissionModel
import javax.swing.JComponent
import javax.swing.JList

/** What guests may do in the project; every guest gets the project's permissions. */
@Service(Service.Level.PROJECT)
class CwmSharedPermissionManager {
  /**
   * Volatile, so a model applied on one thread is seen by readers on other threads.
   */
  @Volatile
  private var projectModel = PermissionModel.create(emptyList(), "readOnly", "disabled", "disabled", "readOnly")

  fun getProjectPermissionModel(project: Project): PermissionModel = projectModel

  fun applyProjectPermissionModel(project: Project, model: PermissionModel) {
    projectModel = model
  }

  fun getClientPermissionModel(session: ClientProjectSession): PermissionModel = projectModel

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

/** The permissions as the usage statistics report them. */
fun PermissionModel.toStatisticsData(): Map<String, Any> = mapOf(
  "excludedFiles" to excludedFiles.size, "files" to fileAccess, "terminal" to terminalAccess, "run" to runAccess, "toolWindows" to toolWindowAccess,
)

/** Edits the files hidden from guests, in place. */
class PermissionsFilesDialog(project: Project, private val excludedFiles: MutableList<String>) : DialogWrapper(project, false) {
  // DialogWrapper builds its window only when init() is called.
  init { init() }

  // The list shows a copy of the entries taken when the panel is built.
  override fun createCenterPanel(): JComponent = JList(excludedFiles.toTypedArray())
}
