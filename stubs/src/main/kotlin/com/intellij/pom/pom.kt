// Stand-in for the host (IDE platform): called members only.
package com.intellij.pom

/** Something the IDE can go to. */
interface Navigatable {
  fun navigate(requestFocus: Boolean)
  fun canNavigate(): Boolean
  fun canNavigateToSource(): Boolean
}

/** Something a PSI element can stand for. */
interface PomTarget
