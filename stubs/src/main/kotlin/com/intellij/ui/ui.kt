// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui

class SimpleTextAttributes private constructor(val style: Int) {
  companion object {
    @JvmField
    val REGULAR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(0)
  }
}

class SimpleColoredText(val text: String, val attributes: SimpleTextAttributes) {
  override fun toString(): String = text
}
