// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.search

/** Where a word occurs, as bits of an occurrence mask. */
object UsageSearchContext {
  const val IN_CODE: Int = 1
  const val IN_COMMENTS: Int = 2
  const val IN_STRINGS: Int = 4
}
