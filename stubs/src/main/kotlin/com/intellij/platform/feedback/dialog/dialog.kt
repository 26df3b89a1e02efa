// Stand-in for the host (IDE platform, feedback): called members only.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock

/** What a feedback report carries about the system. */
class CommonFeedbackSystemData(osVersion: String, javaVersion: String) {
  companion object {
    @JvmStatic
    fun getCurrentData(): CommonFeedbackSystemData =
      CommonFeedbackSystemData(System.getProperty("os.name") + " " + System.getProperty("os.version"), System.getProperty("java.version"))
  }
}

/** Shows the system data a report would carry; no window in this host. */
fun showFeedbackSystemInfoDialog(project: Project?, systemInfoData: CommonFeedbackSystemData) {}

/** A feedback form made of [myBlocks], sent as a ticket; no window in this host. */
abstract class BlockBasedFeedbackDialogWithEmail<T>(protected val myProject: Project?, forTest: Boolean) {
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myFeedbackReportId: String
  protected abstract val mySystemInfoData: T
  protected abstract val myShowFeedbackSystemInfoDialog: () -> Unit
  protected abstract val zendeskTicketTitle: String
  protected abstract val zendeskFeedbackType: String
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>

  protected fun init() {}
}
