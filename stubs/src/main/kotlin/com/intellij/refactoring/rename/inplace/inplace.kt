// Stand-in for the host (IDE platform): called members only.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  @Volatile
  private var showBalloonInHeadlessMode: Boolean = false

  @JvmStatic
  fun setShowBalloonInHeadlessMode(value: Boolean) { showBalloonInHeadlessMode = value }
}
