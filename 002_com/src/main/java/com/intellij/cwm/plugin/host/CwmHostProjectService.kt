package com.intellij.cwm.plugin.host

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The host side of the project's session: the connection manager of its guests; nothing in this build makes one. */
@Service(Service.Level.PROJECT)
class CwmHostProjectService {
  private val connectionManager: Any? = null

  fun getConnectionManager(): Any? = connectionManager

  companion object {
    fun getInstance(project: Project): CwmHostProjectService = project.service()
  }
}
