// Stand-in for the host (IDE platform, client sessions): called members only.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

/** A client's (local or remote) session of a project. */
open class ClientProjectSession(val project: Project, val clientId: ClientId)

/** A client's session of the application. */
open class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  /** The session of the client the current code runs for. */
  @JvmStatic
  fun getCurrentSession(application: com.intellij.openapi.application.Application): ClientAppSession = ClientAppSession(ClientId.getCurrent())
}
