// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import standin.host.HostLog
import java.awt.Component

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) = HostLog.event("browse: $url")

  @JvmStatic
  fun open(url: String) = browse(url)
}

class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext { null }

  companion object {
    private val instance = DataManager()
    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}

/** The rich tooltip of an action button. */
open class HelpTooltip
