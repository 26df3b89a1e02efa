// Stand-in for the host (split-mode frontend): called members only.
package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

/** The models shared with the backend over the protocol. */
class ProtocolModel : UserDataHolderBase()

/** The frontend's session of a project. */
class FrontendProjectSession(val project: Project) {
  val protocolModel: ProtocolModel = ProtocolModel()
}

private val FRONTEND_PROJECT_SESSION = Key.create<FrontendProjectSession>("frontendProjectSession")

val Project.frontendProjectSession: FrontendProjectSession
  get() = synchronized(this) {
    getUserData(FRONTEND_PROJECT_SESSION) ?: FrontendProjectSession(this).also { putUserData(FRONTEND_PROJECT_SESSION, it) }
  }

val FrontendProjectSession.protocolModel: ProtocolModel get() = this.protocolModel
