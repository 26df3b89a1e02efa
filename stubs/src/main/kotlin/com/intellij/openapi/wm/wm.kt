// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

/** Keyboard focus of a project's frame; this host has no window, so the request is only remembered. */
class IdeFocusManager private constructor() {
  @Volatile
  var focusOwner: Component? = null
    private set

  fun requestFocus(c: Component, forced: Boolean) { focusOwner = c }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<IdeFocusManager>("IdeFocusManager")

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager =
      project?.let { p -> synchronized(p) { p.getUserData(KEY) ?: IdeFocusManager().also { p.putUserData(KEY, it) } } } ?: IdeFocusManager()
  }
}
