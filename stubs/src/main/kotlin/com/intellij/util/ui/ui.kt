// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui

import com.intellij.openapi.application.ApplicationManager

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)
}
