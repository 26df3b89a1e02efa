// Stand-in for the host (IDE platform): called members only.
package com.intellij.pom.core.impl

object PomModelImpl {
  /** The stand-in has no PSI to guard: runs [block]. */
  @JvmStatic
  fun <E : Throwable> guardPsiModificationsIn(block: () -> Unit) = block()
}
