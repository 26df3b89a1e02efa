// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service

/** A project opened on a folder. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  override val level: Service.Level get() = Service.Level.PROJECT
  override fun toString(): String = "Project($name)"
}

/** Marks what works while indexes are being built. */
interface DumbAware

/** Runs while indexes are being built. */
abstract class DumbAwareAction(text: String? = null) : com.intellij.openapi.actionSystem.AnAction(text), DumbAware

object ProjectUtil {
  /** Where the IDE keeps the project's own data: `.idea` under its folder. */
  @JvmStatic
  fun getProjectDataPathRoot(project: Project): java.nio.file.Path =
    java.nio.file.Files.createDirectories(java.nio.file.Paths.get(project.basePath ?: ".").resolve(".idea"))
}
