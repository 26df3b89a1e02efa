/*
 * Declares an extension point where each notebook kind reports whether cell separators show and
 * which languages it supports.
 */
package org.jetbrains.plugins.notebooks.core.api.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * EP_NAME is built from this identifier, so implementations must register under exactly this
 * string.
 */
private const val ID = "org.jetbrains.plugins.notebooks.notebookSpecification"

/** What a kind of notebook supports; registered under [ID]. */
interface NotebookSpecification {
  val showCellSeparators: Boolean
  val supportedLanguages: Set<Language>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NotebookSpecification> = ExtensionPointName.create(ID)
  }
}
