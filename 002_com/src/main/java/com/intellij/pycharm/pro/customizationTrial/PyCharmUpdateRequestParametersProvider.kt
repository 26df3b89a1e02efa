/*
 * Adds parameters to the update-check URL built by the default provider; in every other case that
 * URL is returned unchanged.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.updateSettings.impl.DefaultUpdateRequestParametersProvider
import com.intellij.util.PlatformUtils
import com.intellij.util.Url

class PyCharmUpdateRequestParametersProvider : DefaultUpdateRequestParametersProvider() {
  override fun amendUpdateRequest(url: Url): Url {
    val delegate = super.amendUpdateRequest(url)
    return when {
      !PlatformUtils.isPyCharm() -> delegate
      // In PyCharm with the ULTIMATE_PLUGIN_ID plugin disabled, license and metadata are both sent
      // as NONE.
      PluginManagerCore.isDisabled(PluginManagerCore.ULTIMATE_PLUGIN_ID) ->
        delegate.addParameters(mutableMapOf("license" to "NONE", "metadata" to "NONE"))
      else -> delegate
    }
  }
}
