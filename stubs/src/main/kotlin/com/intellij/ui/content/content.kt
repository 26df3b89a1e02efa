// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import standin.host.HostLog
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

/**
 * Keeps tabs in order; removing one runs its close listeners, then the manager's listeners, then
 * with disposal disposes the tab and, if asked, its component.
 */
class ContentFactory {
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

/**
 * The tabs of a tool window ([toolWindowId], when it belongs to one), in order.
 * Removing a tab with disposal disposes it, and its component when the tab says so.
 */
class ContentManager(private val toolWindowId: String? = null) : Disposable {
  private val factory = ContentFactory()
  val contents: MutableList<Content> = CopyOnWriteArrayList()

  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  val contentCount: Int get() = contents.size
  val isDisposed: Boolean get() = Disposer.isDisposed(this)

  fun getFactory(): ContentFactory = factory
  fun addContentManagerListener(listener: ContentManagerListener) { listeners += listener }
  fun addContent(content: Content) = addContent(content, contents.size)

  fun addContent(content: Content, index: Int) {
    contents.add(index.coerceIn(0, contents.size), content)
    HostLog.event(toolWindowId?.let { "tool window $it: tab ${content.displayName} added" } ?: "tab added: ${content.displayName}")
  }

  fun findContent(displayName: String): Content? = contents.firstOrNull { it.displayName == displayName }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!contents.remove(content)) return false
    toolWindowId?.let { HostLog.event("tool window $it: tab ${content.displayName} removed") }
    content.closed()
    listeners.forEach { it.contentRemoved(ContentManagerEvent(this, content)) }
    if (dispose) {
      Disposer.dispose(content)
      (content.component as? Disposable)?.takeIf { content.shouldDisposeContent }?.let { Disposer.dispose(it) }
    }
    return true
  }

  /**
   * Does nothing in this stub, unlike the platform, which selects the tab.
   */
  @JvmOverloads
  fun setSelectedContent(content: Content, requestFocus: Boolean = false) {}

  override fun dispose() = contents.clear()
}

class ContentManagerEvent(val source: ContentManager, val content: Content)

/** Hears tabs come and go. */
interface ContentManagerListener {
  fun contentRemoved(event: ContentManagerEvent) {}
}
