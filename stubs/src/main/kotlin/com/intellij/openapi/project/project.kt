// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service

/** A project opened on a folder. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  val isDefault: Boolean get() = false
  override val level: Service.Level get() = Service.Level.PROJECT
  override fun toString(): String = "Project($name)"
}

/** Marks what works while indexes are being built. */
interface DumbAware
