// Stand-in for the host (IDE platform, feedback): called members only.
package com.intellij.platform.feedback.dialog.uiBlocks

/** One part of a feedback form. */
interface FeedbackBlock

class TopLabelBlock(val label: String) : FeedbackBlock

class CheckBoxItemData(val label: String, val jsonElementName: String)

class CheckBoxGroupBlock(val label: String, val items: List<CheckBoxItemData>, val jsonElementName: String) : FeedbackBlock {
  var hasOtherTextField: Boolean = false
  var answerRequired: Boolean = false
  /**
   * Only sets a flag in this stub; the platform's block shows an extra free-text field for other
   * answers.
   */
  fun addOtherTextField(): CheckBoxGroupBlock = apply { hasOtherTextField = true }
  fun requireAnswer(): CheckBoxGroupBlock = apply { answerRequired = true }
}

class ComboBoxBlock(val label: String, val items: List<String>, val jsonElementName: String) : FeedbackBlock {
  var columnSize: Int = 0
  fun setColumnSize(columns: Int): ComboBoxBlock = apply { columnSize = columns }
}

class RatingBlock(val label: String, val jsonElementName: String) : FeedbackBlock

class TextAreaBlock(val label: String, val jsonElementName: String) : FeedbackBlock
