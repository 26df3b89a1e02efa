/*
 * Marks the editor tab area or tool window that the local user is following, is followed in, or is
 * in full sync with during a Code With Me session. A project service derives a State from the user
 * manager's users, lead and followers. While that state is not NONE, a 200 ms Swing timer keeps
 * choosing the component to mark, and StatePaneController is started on it. When the lead is
 * dropped but the old lead is still connected, a stopped state is shown. It lasts five seconds, or
 * until the component leaves its hierarchy or the old lead disconnects.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * checkState normally writes this. The two stopped states set by the lead handler stick until
   * checkState is called with clear set to true.
   */
  private val state = Property(State.NONE)
  /**
   * Mirrors state != NONE. Turning true starts the polling timer. Ending its lifetime stops the
   * timer and clears markedComponent.
   */
  private val active = Property(false)
  /**
   * Kept in a field so the termination handler and the tick itself reach the current timer; it is
   * null while inactive.
   */
  private var activeComponentUpdater: Timer? = null
  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  init {
    // True while at least one user is listed. The wiring below exists only then and is torn down
    // with lt when the list empties.
    val started = Property(false)
    project.lifetime.apply {
      userManager.users.advise(this) {
        started.value = userManager.users.isEmpty().not()
      }

      val userForResume = Property<RdUserModel?>(null)
      // The pane's border thickness comes from the focused editor tabs when they are a JBTabsImpl,
      // otherwise from one scaled pixel.
      statePaneController = StatePaneController(userManager, state, {
        (currentTabs as? JBTabsImpl)?.borderThickness ?: JBUI.scale(1)
      }, userForResume)

      started.view(this) { lt, started ->
        if (!started) return@view
        userManager.followers.advise(lt) {
          checkState()
        }

        // Each lead change opens a fresh lifetime and ends the previous one, so a pending stopped
        // state is cancelled by the next change.
        val leadLifetimes = SequentialLifetimes(lt)
        userManager.lead.adviseWithPrev(lt) { old, new ->
          val newLt = leadLifetimes.next()
          val oldUser = old.asNullable
          // The lead was dropped while the previous lead is still connected: keep the mark paused for a while
          if (new != null || oldUser == null || !userManager.users.contains(oldUser)) {
            checkState(true)
            return@adviseWithPrev
          }

          val c = markedComponent.value ?: run {
            checkState(true)
            return@adviseWithPrev
          }
          // If the old lead is still among the followers, the stopped state is FULL_SYNC_STOPPED;
          // otherwise it is FOLLOWING_STOPPED.
          val isFollower = userManager.followers.contains(oldUser)
          if (isFollower) {
            state.value = State.FULL_SYNC_STOPPED
          }
          else {
            state.value = State.FOLLOWING_STOPPED
          }
          userForResume.value = oldUser

          // Three events end the stopped state: this 5000 ms tick, the component's removal from
          // its hierarchy, and the old lead leaving the users. Each terminates the current lead
          // lifetime, whose handler below undoes the listener and timer and recomputes the state.
          val updater = Timer(5000) {
            leadLifetimes.terminateCurrent()
          }
          val ancestorListener = createAncestorListener(leadLifetimes)
          c.addAncestorListener(ancestorListener)
          newLt.onTermination {
            c.removeAncestorListener(ancestorListener)
            updater.stop()
            checkState(true)
            userForResume.value = null
          }
          // Draws the stopped state's pane on the marked component for exactly this lead lifetime.
          statePaneController.start(c, newLt)
          updater.start()
          userManager.users.adviseAddRemove(newLt) { addRemove, _, user ->
            if (addRemove == AddRemove.Remove && user == oldUser) {
              leadLifetimes.terminateCurrent()
            }
          }
        }
        active.view(lt) { lt, value ->
          if (value) {
            // Every 200 ms the component to mark is recomputed, so the mark follows tab switches
            // and tool window changes.
            val checker = Timer(200) {
              checkMarkedComponent()
              activeComponentUpdater?.start()
            }
            activeComponentUpdater = checker
            checker.start()
            lt.onTerminationIfAlive {
              activeComponentUpdater?.stop()
              activeComponentUpdater = null
              markedComponent.value = null
            }
          }
          // A new component or a new state ends the previous inner lifetime. The pane is started
          // here only for FULL_SYNC, FOLLOWING and FOLLOWED_BY, because the stopped states are
          // drawn by the lead handler.
          markedComponent.view(lt) { lt, comp ->
            if (comp == null) return@view
            state.view(lt) { lt, state ->
              when (state) {
                State.FULL_SYNC, State.FOLLOWING,
                State.FOLLOWED_BY -> statePaneController.start(comp, lt)
                else -> {}
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only removal matters: it ends the current lead lifetime and with it the stopped state.
   */
  private fun createAncestorListener(leadLifetimes: SequentialLifetimes) = object : AncestorListener {
    override fun ancestorAdded(event: AncestorEvent?) {
    }

    override fun ancestorRemoved(event: AncestorEvent?) {
      leadLifetimes.terminateCurrent()
    }

    override fun ancestorMoved(event: AncestorEvent?) {
    }
  }

  /**
   * Tabs of the focused editor splitter window, or null when there is none.
   */
  private val currentTabs: JBTabs?
    get() = fileEditorManager.splitters.currentWindow
      ?.tabbedPane
      ?.tabs


  private fun checkMarkedComponent() {
    // A tool window component takes precedence over the editor area.
    markedComponent.value = getToolWindowComponent() ?: getEditorComponent()
  }

  /**
   * When the local selection counts (followed or stopped states), the selected text editor is
   * used. Otherwise it is the selected editor if the lead has it, else the first open text editor
   * the lead has. The result is the parent of the JBEditorTabs holding that editor's scroll pane.
   */
  private fun getEditorComponent(): JComponent? {
    val editor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    val currentEditor = if (isSelectedEditorActive()) editor
    else editor?.let { selected ->
      if (cwmUserFocusHost.isLeadEditor(selected)) selected
      else {
        val allEditors = fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }
        allEditors.filter {
          cwmUserFocusHost.isLeadEditor(it)
        }.firstOrNull()
      }
    } ?: return null

    if (currentEditor !is EditorEx) return null
    val tabs = ComponentUtil.getParentOfType(JBEditorTabs::class.java, currentEditor.scrollPane)
    return tabs?.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean {
    return state.value == State.FOLLOWED_BY ||
           state.value == State.FOLLOWING_STOPPED ||
           state.value == State.FULL_SYNC_STOPPED
  }

  /**
   * Following and full sync use the lead's active tool window, while the other marked states use
   * the local one. When following or in full sync, a hidden tool window is shown inside autoOpen.
   * The mark goes on the window's decorator.
   */
  private fun getToolWindowComponent(): JComponent? {
    val toolWindowId = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
      else -> null
    } ?: return null
    val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: return null
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
    }
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  /**
   * Example: with users present, a lead L and full sync with L gives FULL_SYNC. No lead but some
   * followers gives FOLLOWED_BY. No users gives NONE. Without clear, a stopped state is left
   * unchanged.
   */
  private fun checkState(clear: Boolean = false) {
    if ((state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) && !clear) return
    state.value = if (userManager.users.size > 0) userManager.lead.value?.let {
      if (userManager.isFullSyncWith(it)) State.FULL_SYNC
      else State.FOLLOWING
    } ?: (if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY)
    else State.NONE
    active.value = state.value != State.NONE
  }

  companion object {
    /**
     * Returns the single instance held for this project.
     */
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service()
    }
  }
}
