// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.ui.customization

import com.intellij.openapi.util.Key

object CustomizationUtil {
  @JvmField
  val DISABLE_CUSTOMIZE_POPUP_KEY: Key<Boolean> = Key.create("DISABLE_CUSTOMIZE_POPUP_KEY")
}
