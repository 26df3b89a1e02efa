/*
 * Enumerates known scientific packages and passes their lowercase names to FrameworkInstaller,
 * which installs them in the background for a project and SDK.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.newProject.FrameworkInstaller
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class SciKnownPackages {
  PANDAS,
  JUPYTER,
  POLARS,
  MATPLOTLIB;

  /**
   * MATPLOTLIB yields "matplotlib".
   */
  val packageName = name.lowercase()

  companion object {
    fun install(project: Project, sdk: Sdk?, vararg packages: SciKnownPackages) {
      install(project, sdk, packages.asIterable())
    }

    fun install(project: Project, sdk: Sdk?, packages: Iterable<SciKnownPackages>) {
      // Converts the constants to names in their given order and spreads them into the installer's
      // vararg.
      FrameworkInstaller.installFrameworksInBackground(project, sdk, *packages.map(SciKnownPackages::packageName).toTypedArray())
    }
  }
}
