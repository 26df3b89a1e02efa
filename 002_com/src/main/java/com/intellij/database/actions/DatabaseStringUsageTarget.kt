package com.intellij.database.actions

import com.intellij.database.fulltextsearch.FullTextSearchOptions
import com.intellij.database.view.ui.FullTextSearchDialog
import com.intellij.find.FindModel
import com.intellij.openapi.project.Project
import com.intellij.usages.UsageTarget

/** What a full-text search looks for: its text, in the usage view; its settings reopen the search dialog. */
class DatabaseStringUsageTarget(private val project: Project, val findModel: FindModel, val options: FullTextSearchOptions) : UsageTarget {
  val presentableText: String get() = findModel.stringToFind

  /** Opens the search dialog with [options]; its OK runs the search. */
  fun showSettings() {
    FullTextSearchDialog(project, options).show()
  }

  override fun toString(): String = presentableText
}
