// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet

object ActionUtil {
  /** The shortcuts of the registered action [actionId]; none when it has none. */
  @JvmStatic
  fun getShortcutSet(actionId: String): ShortcutSet = ActionManager.getInstance().getAction(actionId)?.shortcutSet ?: CustomShortcutSet()
}
