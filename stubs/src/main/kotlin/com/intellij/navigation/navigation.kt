// Stand-in for the host (IDE platform): called members only.
package com.intellij.navigation

/** How an element is shown in lists. */
interface ItemPresentation {
  val presentableText: String?
}
