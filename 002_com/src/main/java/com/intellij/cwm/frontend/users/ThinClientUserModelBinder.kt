package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rdclient.client.frontendProjectSession

/** On a guest, binds the session's users model, as the host shares it, to the guest's user manager. */
internal class ThinClientUserModelBinder : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (!FrontendProcessInfo.isGuest) return
    (UserManager.getInstance(project) as ThinClientUserManager).bindWithModel(project.frontendProjectSession.protocolModel.userModel)
  }
}
