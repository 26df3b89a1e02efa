package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The session's call: whether the local user could join one now. */
@Service(Service.Level.PROJECT)
class TelephonyManager {
  @Volatile
  var isCallActive: Boolean = false

  @Volatile
  var isJoined: Boolean = false

  fun canJoinCall(): Boolean = isCallActive && !isJoined

  companion object {
    fun getInstance(project: Project): TelephonyManager = project.service()
  }
}
