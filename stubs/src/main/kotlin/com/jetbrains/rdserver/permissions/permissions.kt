// Stand-in for the host (guest permissions of the backend): called members only.
package com.jetbrains.rdserver.permissions

/** What guests may do in a project. */
data class PermissionModel(
  val excludedFiles: List<String>,
  val fileAccess: String,
  val terminalAccess: String,
  val runAccess: String,
  val toolWindowAccess: String,
) {
  companion object {
    @JvmStatic
    fun create(excludedFiles: List<String>, fileAccess: String, terminalAccess: String, runAccess: String, toolWindowAccess: String) =
      PermissionModel(excludedFiles, fileAccess, terminalAccess, runAccess, toolWindowAccess)
  }
}
