/*
 * Adjusts an action's presentation for the free tier. In toolbars the action stays visible but
 * disabled, with a help tooltip and an optional lock-overlaid disabled icon. In every other place
 * it is hidden. Outside the free tier the custom tooltip is cleared.
 */
@file:JvmName("DbeTierUtil")

package com.intellij.database.util

import com.intellij.database.run.actions.IconWithLockOverlay
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.util.IconLoader

@JvmOverloads
fun AnActionEvent.adjustPaidTier(withLockOverlay: Boolean = true) {
  if (DbeTierUtilCore.isFreeTier()) {
    if (place.contains("toolbar", ignoreCase = true)) {
      presentation.setEnabled(false)
      // A tooltip that is already set is kept, so the providers are only asked when none exists.
      if (presentation.getClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP) == null) {
        val helpTooltip = DbeTierHelpTooltipProvider.getTooltip(dataContext)
        presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, helpTooltip)
      }
      if (withLockOverlay) {
        val actionIcon = presentation.icon
        // If the action has no icon, the disabled icon is set to null.
        val disabledIcon = if (actionIcon != null) IconWithLockOverlay(IconLoader.getDisabledIcon(actionIcon)) else null
        presentation.setDisabledIcon(disabledIcon)
      }
    }
    else {
      presentation.setEnabledAndVisible(false)
    }
  }
  else {
    // Removes any tooltip left from an earlier free-tier update.
    presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
  }
}
