// Stand-in for the host (IDE platform, client sessions): called members only.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

/** A client's (local or remote) session of a project. */
open class ClientProjectSession(val project: Project, val clientId: ClientId)
