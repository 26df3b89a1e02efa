// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import standin.host.HostLog
import javax.swing.JComponent

class ValidationInfo(val message: String, val component: JComponent? = null) {
  override fun toString(): String = message
}

/**
 * A modal dialog. No one sits at the stand-in's screen: each dialog shown takes the next of
 * [answers] (what the user types or picks, or null for Cancel); with none left it is cancelled.
 */
abstract class DialogWrapper(val project: Project?) {
  var title: String = ""

  /** Shows the dialog: true when the user pressed OK with [answer] as the input. */
  fun showAndGet(): Boolean {
    val answer = synchronized(answers) { answers.removeFirstOrNull() }
    HostLog.event("dialog \"$title\": ${answer ?: "cancelled"}")
    return answer != null && doOKAction(answer)
  }

  /** Takes the user's input; false when it does not validate, and the dialog stays unanswered. */
  protected abstract fun doOKAction(answer: String): Boolean

  companion object {
    @JvmField
    val answers: ArrayDeque<String?> = ArrayDeque()
  }
}
