// Stand-in for the host (thin client of an unattended host): called members only.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.Property

/** The control session with an unattended host, while there is one. */
class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostSession?>(null)

  class UnattendedHostSession(val model: UnattendedHostModel?)

  class UnattendedHostModel {
    val session = Property<UnattendedHostSessionModel?>(null)
  }

  companion object {
    private val instance = ThinClientUnattendedHostControlHost()
    @JvmStatic
    fun getInstance(): ThinClientUnattendedHostControlHost = instance
  }
}

class UnattendedHostSessionModel {
  val kickUser = RdSignal<RdUserId>()
}
