package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime

/** The host's follow registry of a project; the host's own user is registered first. */
class BackendFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()

  /** Tells [who] that it now follows the user whom [whomUser] follows. */
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    val newLead = getUser(transitiveFollowId)
    if (who == ClientId.localId) {
      UserNotifications.showFollowingRetargetNotification(project, whomUser, newLead)
      return
    }
    val session = ClientSessionsManager.getProjectSession(project, who) ?: return
    GuestFollowMeManager.getInstance(session).model.followingRetarget.fire(RdUserFollowingRetarget(whomUser, newLead))
  }
}
