// Stand-in for the host (tool windows and frames of the IDE platform): called members only.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val isVisible: Boolean
  val component: JComponent
  /** The content, once the tool window has made it. */
  val contentManagerIfCreated: Any?
  /** The tool window's tabs. */
  val contentManager: com.intellij.ui.content.ContentManager
  val isDisposed: Boolean get() = contentManager.isDisposed
  fun show()
  fun hide()

  /** Shows the window, then runs [onShown]. */
  fun show(onShown: Runnable?) {
    show()
    onShown?.run()
  }
}

/** Makes the content of a tool window that a plugin.xml registers. */
interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class RegisterToolWindowTask(val id: String, canCloseContent: Boolean = true)

/** A tool window: shown or hidden, its component inside a decorator. */
class ToolWindowImpl(private val project: Project, override val id: String) : ToolWindowEx {
  override val decorator: InternalDecoratorImpl = InternalDecoratorImpl()
  override val component: JComponent = javax.swing.JPanel().also { decorator.add(it) }
  override val contentManagerIfCreated: Any? get() = component
  override val contentManager: com.intellij.ui.content.ContentManager = com.intellij.ui.content.ContentManager(id)
  override var isVisible: Boolean = false
    private set

  override fun show() {
    if (isVisible) return
    isVisible = true
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
  }

  override fun hide() { isVisible = false }
}

class ToolWindowManager(private val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String> get() = windows.keys.sorted().toTypedArray()

  fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

  fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow =
    windows.computeIfAbsent(task.id) { HostLog.event("tool window registered: ${task.id}"); ToolWindowImpl(project, task.id) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager =
      synchronized(project) { project.getUserData(KEY) ?: ToolWindowManager(project).also { project.putUserData(KEY, it) } }
    private val KEY = com.intellij.openapi.util.Key.create<ToolWindowManager>("ToolWindowManager")
  }
}

class BalloonLayout {
  fun add(balloon: Balloon) { balloon.show() }
}

class IdeFrame {
  private val layout = BalloonLayout()
  fun getBalloonLayout(): BalloonLayout? = layout
}

class WindowManager {
  private val frames = ConcurrentHashMap<Project, IdeFrame>()
  fun getIdeFrame(project: Project?): IdeFrame? = project?.let { frames.computeIfAbsent(it) { IdeFrame() } }

  companion object {
    private val instance = WindowManager()
    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}

/** Moves keyboard focus; the stand-in has no windows, so requests act at once. */
class IdeFocusManager private constructor() {
  fun requestFocus(c: java.awt.Component, forced: Boolean) { c.requestFocus() }
  fun doWhenFocusSettlesDown(runnable: Runnable) = runnable.run()

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
