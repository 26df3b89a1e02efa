// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.packaging

import com.intellij.openapi.project.Project

object PyPackageInstallUtils {
  /** Asks the user whether to install [packageName]; this host has no one to ask, so the answer is no. */
  @JvmStatic
  fun confirmInstall(project: Project, packageName: String): Boolean = false
}
