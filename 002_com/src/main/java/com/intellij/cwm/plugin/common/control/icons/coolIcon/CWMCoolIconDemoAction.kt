package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Internal action: opens the avatar demo dialog. */
internal class CWMCoolIconDemoAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    CWMCoolIconDemoActionDialog().show()
  }
}
