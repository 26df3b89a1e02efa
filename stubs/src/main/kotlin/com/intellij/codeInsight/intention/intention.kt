// Stand-in for the host (IDE platform, intentions): called members only.
package com.intellij.codeInsight.intention

/** A fix or intention with a rank: higher ranks are offered first. */
interface PriorityAction {
  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

  fun getPriority(): Priority
}
