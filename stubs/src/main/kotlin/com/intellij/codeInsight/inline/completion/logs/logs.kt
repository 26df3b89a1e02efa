// Stand-in for the host (IDE platform, inline completion): called members only.
package com.intellij.codeInsight.inline.completion.logs

object InlineCompletionUsageTracker {
  object ShownEvents {
    /** Why a shown suggestion went away. */
    enum class FinishType { SELECTED, ESCAPE_PRESSED, TYPED, INVALIDATED, OTHER }
  }
}
