// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

/** One tab of a tool window: its component and title. */
class Content(private val component: JComponent, var displayName: String, val isLockable: Boolean) {
  @set:JvmName("assignCloseable")
  var isCloseable: Boolean = true
  private var focusable: (() -> JComponent?)? = null

  fun getComponent(): JComponent = component
  fun setCloseable(closeable: Boolean) { isCloseable = closeable }
  fun setPreferredFocusedComponent(computable: () -> JComponent?) { focusable = computable }
  val preferredFocusableComponent: JComponent? get() = focusable?.invoke()

  private val closeListeners = CopyOnWriteArrayList<() -> Unit>()

  /** [listener] runs when the tab is removed. */
  fun addCloseListener(listener: () -> Unit) { closeListeners += listener }
  internal fun closed() = closeListeners.forEach { it() }
}

class ContentFactory {
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

/** The tabs of a tool window, in order; one is selected. */
class ContentManager : Disposable {
  private val factory = ContentFactory()
  val contents: MutableList<Content> = CopyOnWriteArrayList()
  var selectedContent: Content? = null
    private set

  fun getFactory(): ContentFactory = factory
  fun addContent(content: Content) = addContent(content, contents.size)
  fun addContent(content: Content, index: Int) {
    contents.add(index.coerceIn(0, contents.size), content)
    standin.host.HostLog.event("tab added: ${content.displayName}")
  }
  fun findContent(displayName: String): Content? = contents.firstOrNull { it.displayName == displayName }
  fun removeContent(content: Content, dispose: Boolean): Boolean = contents.remove(content).also { if (it) content.closed() }
  fun setSelectedContent(content: Content, requestFocus: Boolean) { selectedContent = content }
  override fun dispose() = contents.clear()
}
