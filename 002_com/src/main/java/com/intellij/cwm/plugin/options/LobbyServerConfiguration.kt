package com.intellij.cwm.plugin.options

import java.net.URL

/** Which lobby server hosts sessions: still loading, none, an enterprise one, or the public one. */
sealed class LobbyServerConfiguration {
  object Loading : LobbyServerConfiguration()
  object Disabled : LobbyServerConfiguration()
  class Enterprise(val url: LobbyUrl) : LobbyServerConfiguration()
  class Public(val url: LobbyUrl) : LobbyServerConfiguration()

  class LobbyUrl(val serverURL: URL, val isEditable: Boolean)

  companion object {
    /** The guard state of the host build: always set. */
    @JvmStatic
    fun getGuardState(): Any? = this

    @JvmStatic
    fun onTrackingDisabled(reason: String) {}
  }
}
