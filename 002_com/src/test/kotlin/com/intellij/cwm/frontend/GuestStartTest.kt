/*
 * Checks the guest frontend's start-up: which projects get the session tool window, the connection
 * progress dialog and how it closes with the connection attempt, and the avatar demo action.
 */
package com.intellij.cwm.frontend

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.thinclient.comms.ConnectionProgressWindowProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Path

class GuestStartTest {
  @Test
  fun `a guest's project gets the session tool window, hidden, and a host's gets none`(@TempDir folder: Path) {
    System.setProperty("host.frontend", "guest")
    // The property is cleared in finally, so only this project opens as a guest and the one below
    // opens as a host.
    val guestProject = try { Host.openProject(folder.toString()) } finally { System.clearProperty("host.frontend") }
    val toolWindow = ToolWindowManager.getInstance(guestProject).getToolWindow(CodeWithMeToolWindowFactory.TOOL_WINDOW_ID)
    assertNotNull(toolWindow)
    // The window is registered but starts hidden.
    assertFalse(toolWindow!!.isVisible)
    Host.closeProject(guestProject)

    val hostProject = Host.openProject(folder.toString())
    assertNull(ToolWindowManager.getInstance(hostProject).getToolWindow(CodeWithMeToolWindowFactory.TOOL_WINDOW_ID))
    Host.closeProject(hostProject)
  }

  @Test
  fun `connecting shows a progress dialog unless unattended, closed when the attempt ends`() {
    // single() also checks that exactly one provider is registered.
    val provider = ConnectionProgressWindowProvider.EP_NAME.extensionList.single()
    val attempt = CoroutineScope(Job())
    // true means unattended: no window is made.
    assertNull(provider.createConnectionProgressWindow(true, attempt))

    val dialog = provider.createConnectionProgressWindow(false, attempt) as DialogWrapper
    dialog.show()
    assertTrue(dialog.isShowing)
    // Cancelling the attempt's scope is what must close the dialog; nothing else hides it.
    attempt.cancel()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun `the avatar demo action opens its dialog`(@TempDir folder: Path) {
    val project = Host.openProject(folder.toString())
    // The result says the action ran; the host log then shows which dialog it opened.
    assertTrue(Host.runAction(ActionManager.getInstance().getAction("CWMCoolIconDemoAction")!!, Host.dataContext(project, null)))
    assertTrue(HostLog.events.contains("dialog shown: CWMCoolIconDemoActionDialog"))
    Host.closeProject(project)
  }
}
