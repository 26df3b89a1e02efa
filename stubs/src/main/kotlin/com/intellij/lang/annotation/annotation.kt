// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang.annotation

class HighlightSeverity private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val WARNING = HighlightSeverity("WARNING")
  }
}
