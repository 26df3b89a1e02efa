/*
 * Keeps the project's toolbars in step with the session. A project service subscribes to the user
 * manager's users, lead and followers signals. Each change schedules a full toolbar refresh on the
 * UI thread under the local client id.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun updateAllToolbars(serviceLifetime: Lifetime) {
  serviceLifetime.launchOnUi(ClientId.localId.asContextElement()) {
    ActionToolbarImpl.updateAllToolbarsImmediately()
  }
}

private fun updateAllToolbars(coroutineScope: CoroutineScope) {
  // The refresh runs on the EDT, with the local client id as coroutine context, so it is done as
  // the local client.
  coroutineScope.launch(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    ActionToolbarImpl.updateAllToolbarsImmediately()
  }
}

/** Updates the toolbars (their user circles) whenever the session's users or follow state change. */
@Service(Service.Level.PROJECT)
internal class CodeWithMeToolbarUpdater(project: Project, coroutineScope: CoroutineScope) {
  init {
    coroutineScope.launch {
      val userManager = UserManager.getInstance(project)
      val lifetime = project.lifetime
      // The subscriptions are bound to the project lifetime rather than to the service scope. Each
      // signal that fires launches a separate refresh in the service scope.
      userManager.users.advise(lifetime) { updateAllToolbars(coroutineScope) }
      userManager.lead.advise(lifetime) { updateAllToolbars(coroutineScope) }
      userManager.followers.advise(lifetime) { updateAllToolbars(coroutineScope) }
    }
  }
}
