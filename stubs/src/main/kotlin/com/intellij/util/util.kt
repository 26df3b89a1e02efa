// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/** Which IDE runs: the `idea.platform.prefix` system property, as the IDE's launcher sets it. */
object PlatformUtils {
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isPyCharm(): Boolean = getPlatformPrefix().let { it == "Python" || it == "PyCharmCore" || it == "PyCharmEdu" }

  @JvmStatic
  fun isDataSpell(): Boolean = getPlatformPrefix() == "DataSpell"
}

class SmartList<E> : ArrayList<E>()

val application: Application get() = ApplicationManager.getApplication()
