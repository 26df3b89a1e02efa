/*
 * An extension point through which plugins supply the help tooltip for tier-restricted actions.
 */
package com.intellij.database.util

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface DbeTierHelpTooltipProvider {

  fun getTooltip(dataContext: DataContext): HelpTooltip?

  companion object {
    val EP_NAME: ExtensionPointName<DbeTierHelpTooltipProvider> = ExtensionPointName.create("com.intellij.database.tierHelpTooltipProvider")

    // Asks each registered extension in order and returns the first non-null tooltip, or null if
    // none gives one.
    fun getTooltip(dataContext: DataContext): HelpTooltip? {
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getTooltip(dataContext) }
    }
  }
}
