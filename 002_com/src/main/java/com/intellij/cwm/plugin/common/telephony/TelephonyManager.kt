package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The session's call: whether the local user could join one now (nothing in this build starts a call). */
@Service(Service.Level.PROJECT)
class TelephonyManager {
  private val isCallActive: Boolean = false

  private val isJoined: Boolean = false

  fun canJoinCall(): Boolean = isCallActive && !isJoined

  companion object {
    fun getInstance(project: Project): TelephonyManager = project.service()
  }
}
