/*
 * Provides three things: a non-modal dialog that asks the host whether a guest may join, a service
 * that builds that dialog, and a multiple-choice confirmation dialog. The join dialog reports its
 * answer through a future that is completed on close, so callers wait on result rather than on
 * show. The stored fingerprint and token do not change what the dialog shows.
 */
package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.codeWithMe.token.SessionToken
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel

/** Asks the host whether a guest may join; [result] holds the answer once the dialog closes. */
open class CWMBaseAcceptUserDialog(project: Project?, val userName: String, val clientId: ClientId) : DialogWrapper(project, false) {
  /**
   * Holds true only for the OK exit code; any other close, including cancel, gives false. A later
   * close cannot change the answer, because complete does nothing once the future is done.
   */
  val result: CompletableFuture<Boolean?> = CompletableFuture()
  var fingerprint: String? = null
    private set
  var token: SessionToken? = null
    private set

  init { init() }

  fun setFingerprintString(fingerprint: String) { this.fingerprint = fingerprint }
  fun setToken(link: String?, token: SessionToken?) { this.token = token }

  override fun createCenterPanel(): JComponent = JLabel("$userName wants to join")

  override fun close(exitCode: Int) {
    // The window closes before the answer is published.
    super.close(exitCode)
    result.complete(exitCode == OK_EXIT_CODE)
  }
}

class AcceptUserDialogService {
  fun createAcceptUserDialog(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog =
    CWMBaseAcceptUserDialog(project, userName, clientId)

  companion object {
    // A single shared instance, created with the class.
    private val instance = AcceptUserDialogService()
    fun getInstance(): AcceptUserDialogService = instance
  }
}

/** A question with several answers and a check box; the exit code is the index of the answer. */
class ConfirmationWithCheckboxDialog(
  val message: String,
  title: String,
  options: Array<String>,
  checkboxText: String,
  isChecked: Boolean,
  defaultOptionIndex: Int,
  focusedOptionIndex: Int,
  icon: Icon?,
  doNotAskOption: Any?,
) : DialogWrapper(null, false) {
  init { init() }

  override fun createCenterPanel(): JComponent = JLabel(message)
}
