// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

abstract class Language(val id: String) {
  override fun toString(): String = "Language($id)"
}
