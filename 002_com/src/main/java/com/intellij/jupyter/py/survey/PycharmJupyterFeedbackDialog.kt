/*
 * Builds the PyCharm Jupyter feedback dialog on top of the block-based feedback dialog with an
 * email field, passing the project and test flag to the base class. The overrides supply the
 * report id, format version, ticket title and type, lazily gathered system data and the ordered
 * question blocks. The trailing init block then starts the base dialog once all of these are set.
 */
package com.intellij.jupyter.py.survey

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.CommonFeedbackSystemData
import com.intellij.platform.feedback.dialog.showFeedbackSystemInfoDialog
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.ComboBoxBlock
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock

class PycharmJupyterFeedbackDialog(project: Project?,
                                   forTest: Boolean) : BlockBasedFeedbackDialogWithEmail<CommonFeedbackSystemData>(project, forTest) {


  /**
   * Reads the base class value and adds one, so a base version of 1 is reported as 2.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 1
  override val myFeedbackReportId: String = "pycharm_jupyter_feedback"
  /**
   * Lazy, so current system data is collected only on first access rather than while the dialog is
   * constructed.
   */
  override val mySystemInfoData: CommonFeedbackSystemData by lazy { CommonFeedbackSystemData.getCurrentData() }
  /**
   * The lambda reads mySystemInfoData only when invoked, so showing the info dialog is what
   * triggers the lazy collection if nothing has yet.
   */
  override val myShowFeedbackSystemInfoDialog: () -> Unit = { showFeedbackSystemInfoDialog(myProject, mySystemInfoData) }
  override val zendeskTicketTitle: String = "Pycharm Jupyter Feedback"
  override val zendeskFeedbackType: String = "Pycharm Jupyter Feedback"
  override val myTitle: String = JupyterPyBundle.message("survey.dialog.top.title")

  /**
   * Blocks appear in the dialog in the order they are added, and the string passed to each block
   * identifies its answer.
   */
  override val myBlocks: List<FeedbackBlock> = buildList {
    val usingForItems = arrayOf(
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.explore.label"), "using_for_explore"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.experiment.label"), "using_for_experiment"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.prototype.label"), "using_for_prototype"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.orchestration.label"), "using_for_orchestration"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.visual.label"), "using_for_visual")
    )
    val usingForLabel = JupyterPyBundle.message("survey.dialog.using.for.label")
    val howLongUsedLabel = JupyterPyBundle.message("survey.dialog.how.long.use.label")

    val timeItems = arrayOf(
      JupyterPyBundle.message("survey.dialog.how.long.use.less_mounth"),
      JupyterPyBundle.message("survey.dialog.how.long.use.less_year"),
      JupyterPyBundle.message("survey.dialog.how.long.use.less_2_year"),
      JupyterPyBundle.message("survey.dialog.how.long.use.more_2_year")
    )

    add(TopLabelBlock(JupyterPyBundle.message("survey.dialog.title")))
    // The usage group gets an extra free-text option and must be answered before the dialog
    // accepts input.
    add(CheckBoxGroupBlock(usingForLabel, usingForItems.toList(), "using_for_group").addOtherTextField().requireAnswer())
    add(ComboBoxBlock(howLongUsedLabel, timeItems.toList(), "how_long_use").setColumnSize(20))
    add(RatingBlock(JupyterPyBundle.message("survey.dialog.rate.label"), "rating"))
    add(TextAreaBlock(JupyterPyBundle.message("dialog.explain.rating.label"), "explain_rating"))
  }

  /**
   * Placed after every property so that init() runs once myBlocks and the other overrides already
   * hold their values.
   */
  init {
    init()
  }
}
