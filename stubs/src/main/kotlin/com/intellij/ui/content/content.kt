// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** A tab of a tool window. */
class Content(var component: JComponent, val displayName: String, val isLockable: Boolean) : Disposable {
  var shouldDisposeContent: Boolean = false
    private set
  fun setShouldDisposeContent(value: Boolean) { shouldDisposeContent = value }
  override fun dispose() {}
}

class ContentFactory private constructor() {
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}
