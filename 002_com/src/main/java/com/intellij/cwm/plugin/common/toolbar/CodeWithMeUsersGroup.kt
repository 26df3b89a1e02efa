/*
 * Builds the names and per-user actions for the session users toolbar. Each action is a UserAction
 * whose enabled check runs again on every update and whose body calls the UserManager. As a
 * result, follow shows only when the user is not the current lead, stop only when it is, and full
 * sync only when it is not already running with that user.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

/** How users are named in the toolbar and its popups. */
object CodeWithMeUsersGroup {
  fun getName(user: RdUserModel): String = user.name

  fun getAdditionText(user: RdUserModel, addition: String?): String? = addition

  /**
   * With addition "host" and html true, the result is "userA <i>(host)</i>". A null or empty
   * addition gives just the name.
   */
  fun getNameWithInfo(user: RdUserModel, addition: String?, html: Boolean): String =
    if (addition.isNullOrEmpty()) getName(user) else if (html) "${getName(user)} <i>($addition)</i>" else "${getName(user)} ($addition)"
}

/** The user actions of [user], as a popup group. */
fun createActionGroup(userManager: UserManager, user: RdUserModel): ActionGroup =
  DefaultActionGroup(user.name, userManager.createUserActions(user))

/**
 * update sets enabled and visible together, so an action that does not apply is hidden rather than
 * greyed out.
 */
private class UserAction(text: String, private val enabled: () -> Boolean, private val perform: () -> Unit) : AnAction(text) {
  override fun update(e: AnActionEvent) { e.presentation.isEnabledAndVisible = enabled() }
  override fun actionPerformed(e: AnActionEvent) = perform()
}

fun createJumpToAction(userManager: UserManager, user: RdUserModel): AnAction =
  UserAction("Jump to ${user.name}", { true }) { userManager.jumpTo(user) }

fun createFollowAction(userManager: UserManager, user: RdUserModel): AnAction =
  UserAction("Follow ${user.name}", { userManager.lead.value != user }) {
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }

fun createStopFollowingAction(userManager: UserManager, user: RdUserModel): AnAction =
  UserAction("Stop Following", { userManager.lead.value == user }) { userManager.stopFollowingOrSync() }

fun createFullSyncAction(userManager: UserManager, user: RdUserModel): AnAction =
  UserAction("Full Sync with ${user.name}", { !userManager.isFullSyncWith(user) }) { startFullSync(userManager, user) }

/** Full sync: the local user follows [user], and asks [user] to follow back. */
fun startFullSync(userManager: UserManager, user: RdUserModel) {
  // The local user starts following before the request goes out, and the request is sent with
  // force set to true.
  userManager.startFollowing(user)
  userManager.requestFollowing(user, force = true)
}
