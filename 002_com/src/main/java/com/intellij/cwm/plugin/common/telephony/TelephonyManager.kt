package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The session's call: whether the local user could join one now. Stands for the maker's call
 * service, which this program does not have: no call is ever started, so there is none to join.
 */
@Service(Service.Level.PROJECT)
class TelephonyManager {
  private val isCallActive: Boolean = false

  private val isJoined: Boolean = false

  fun canJoinCall(): Boolean = isCallActive && !isJoined

  companion object {
    fun getInstance(project: Project): TelephonyManager = project.service()
  }
}
