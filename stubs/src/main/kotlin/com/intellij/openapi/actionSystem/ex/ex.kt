// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.util.Key

object ActionUtil {
  /** On a template presentation: toolbars show the action's text beside its icon. */
  @JvmField
  val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")

  /** The shortcuts of the registered action [actionId]; none when it has none. */
  @JvmStatic
  fun getShortcutSet(actionId: String): ShortcutSet = ActionManager.getInstance().getAction(actionId)?.shortcutSet ?: CustomShortcutSet()
}
