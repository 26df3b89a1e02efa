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

  var isCloseable: Boolean = true
  private val closeListeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  /** [listener] runs when the tab is removed. */
  fun addCloseListener(listener: () -> Unit) { closeListeners += listener }
  internal fun closed() = closeListeners.forEach { it() }
}

/** The tabs of a tool window, newest where they were put. */
class ContentManager {
  val contents: MutableList<Content> = java.util.concurrent.CopyOnWriteArrayList()

  fun addContent(content: Content, index: Int) {
    contents.add(index.coerceIn(0, contents.size), content)
    standin.host.HostLog.event("tab added: ${content.displayName}")
  }

  fun findContent(displayName: String): Content? = contents.firstOrNull { it.displayName == displayName }

  fun removeContent(content: Content, dispose: Boolean): Boolean = contents.remove(content).also {
    if (it) { content.closed(); if (dispose) content.dispose() }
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
