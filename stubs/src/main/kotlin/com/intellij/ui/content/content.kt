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

/** The tabs of tool window [toolWindowId]; removing a tab with disposal disposes it, and its component when the tab says so. */
class ContentManager(private val toolWindowId: String) {
  private val tabs = java.util.concurrent.CopyOnWriteArrayList<Content>()
  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = tabs.toTypedArray()

  fun addContent(content: Content) {
    tabs += content
    standin.host.HostLog.event("tool window $toolWindowId: tab ${content.displayName} added")
  }

  fun setSelectedContent(content: Content) { selectedContent = content }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!tabs.remove(content)) return false
    if (selectedContent === content) selectedContent = null
    standin.host.HostLog.event("tool window $toolWindowId: tab ${content.displayName} removed")
    if (dispose) {
      com.intellij.openapi.util.Disposer.dispose(content)
      (content.component as? Disposable)?.takeIf { content.shouldDisposeContent }?.let { com.intellij.openapi.util.Disposer.dispose(it) }
    }
    return true
  }
}

class ContentFactory private constructor() {
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}
