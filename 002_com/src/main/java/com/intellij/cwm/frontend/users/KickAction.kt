/*
 * Builds a popup action titled with the user's name. When run, it fires the session model's
 * kickUser signal with that user's id; the removal happens wherever that signal is handled.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSessionModel

/** Removes [user] from the session of an unattended host. */
internal fun createKickAction(sessionModel: UnattendedHostSessionModel, user: RdUserModel): AnAction =
  object : AnAction("Remove ${user.name} from Session") {
    override fun actionPerformed(e: AnActionEvent) = sessionModel.kickUser.fire(user.userId)
  }
