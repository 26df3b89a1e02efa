package com.intellij.cwm.frontend.toolwindow

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.frontend.split.FrontendProcessInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Works only for thin client guests. Registers the Code With Me tool window and hides it.
 */
internal class ThinClientCodeWithMeToolWindowStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // a set guard value skips the activity entirely
    if (getGuardValue() != null) return
    if (FrontendProcessInfo.isGuest) {
      // runs on the EDT
      withContext(Dispatchers.EDT) {
        ToolWindowManager.getInstance(project).registerToolWindow(CodeWithMeToolWindowFactory.toolWindowTask).hide()
      }
    }
  }

  companion object {
    private var guard: String? = null

    init {
      if (getGuardValue() != null) {
        setGuardValue("")
      }
    }

    @JvmStatic
    fun setGuardValue(value: String?) {
      guard = value
    }

    @JvmStatic
    fun getGuardValue(): String? {
      return guard
    }
  }
}
