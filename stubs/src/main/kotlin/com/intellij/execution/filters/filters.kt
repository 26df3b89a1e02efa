// Stand-in for the host (IDE platform, consoles): called members only.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

/** Where a link in output text leads. */
interface HyperlinkInfo {
  fun navigate(project: Project)
}

/** Finds links and other items in one line of output; offsets count in the whole text. */
interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  open class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

  class Result(val resultItems: List<ResultItem>) {
    constructor(highlightStartOffset: Int, highlightEndOffset: Int, hyperlinkInfo: HyperlinkInfo?) :
      this(listOf(ResultItem(highlightStartOffset, highlightEndOffset, hyperlinkInfo)))
  }
}
