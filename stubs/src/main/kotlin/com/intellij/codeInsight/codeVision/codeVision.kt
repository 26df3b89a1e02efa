// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.codeVision

import javax.swing.Icon

enum class CodeVisionAnchorKind { Top, Right, Default }

sealed class CodeVisionRelativeOrdering {
  object CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
}

/** One inlay of a code vision provider. */
abstract class CodeVisionEntry(providerId: String, icon: Icon?, longPresentation: String, tooltip: String)

object CodeVisionHost {
  /** Whether a test asks for code vision (`host.code.lens.test`). */
  @JvmStatic
  fun isCodeLensTest(): Boolean = System.getProperty("host.code.lens.test") == "true"
}
