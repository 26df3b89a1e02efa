package com.intellij.cwm.plugin.host

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The host side of the project's session: the connection manager of its guests, once the host made one. */
@Service(Service.Level.PROJECT)
class CwmHostProjectService {
  @Volatile
  private var connectionManager: Any? = null

  fun getConnectionManager(): Any? = connectionManager

  fun setConnectionManager(manager: Any?) {
    connectionManager = manager
  }

  companion object {
    fun getInstance(project: Project): CwmHostProjectService = project.service()
  }
}
