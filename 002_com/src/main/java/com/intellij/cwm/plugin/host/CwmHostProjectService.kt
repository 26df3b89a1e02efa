package com.intellij.cwm.plugin.host

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The host side of the project's session: the connection manager of its guests. Stands for the
 * host's guest transports (through the maker's relay servers, peer-to-peer or direct), which this
 * program does not have: its guests share the host's process and have no wire, so it holds no manager.
 */
@Service(Service.Level.PROJECT)
class CwmHostProjectService {
  private val connectionManager: Any? = null

  fun getConnectionManager(): Any? = connectionManager

  companion object {
    fun getInstance(project: Project): CwmHostProjectService = project.service()
  }
}
