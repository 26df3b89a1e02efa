// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service

/** Indexes are always ready here. */
class DumbService private constructor() {
  companion object {
    @JvmStatic
    fun isDumb(project: Project): Boolean = false
  }
}

abstract class DumbAwareAction(text: String? = null) : com.intellij.openapi.actionSystem.AnAction(text)

/** A project opened on a folder. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  override val level: Service.Level get() = Service.Level.PROJECT
  override fun toString(): String = "Project($name)"
}

/** Marks what works while indexes are being built. */
interface DumbAware
