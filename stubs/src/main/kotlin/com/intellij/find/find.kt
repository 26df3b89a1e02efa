// Stand-in for the host (IDE platform, find in files): called members only.
package com.intellij.find

import com.intellij.psi.search.GlobalSearchScope

/** What to find and where. */
class FindModel {
  var stringToFind: String = ""
  var isCaseSensitive: Boolean = false
  var customScope: GlobalSearchScope? = null
  var isCustomScope: Boolean = false
}
