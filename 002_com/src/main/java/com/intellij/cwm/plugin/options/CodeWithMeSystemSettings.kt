/*
 * Holds the lobby server configuration as a state flow. It starts from the URL stored in the
 * application properties, or else the default, and is replaced whenever a new URL is set.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.net.URL

/** The lobby server that sessions use: the default one (`-Dcwm.lobby.url`), or the one the user set. */
@Service(Service.Level.APP)
class CodeWithMeSystemSettings {
  /**
   * If the stored value is not a valid URL, the URL constructor throws when the service is
   * created.
   */
  private val config = MutableStateFlow<LobbyServerConfiguration>(publicConfig(storedUrl() ?: DEFAULT_LOBBY_URL))

  val currentConfig: StateFlow<LobbyServerConfiguration> get() = config

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    config.value = publicConfig(url)
  }

  private fun storedUrl(): URL? = PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY)?.let { URL(it) }

  private fun publicConfig(url: URL) = LobbyServerConfiguration.Public(LobbyServerConfiguration.LobbyUrl(url, isEditable = true))

  companion object {
    private const val LOBBY_URL_KEY = "cwm.lobby.url"

    // Read once, from the system property that has the same name as the stored key.
    val DEFAULT_LOBBY_URL: URL = URL(System.getProperty("cwm.lobby.url", "http://localhost:8686/"))
  }
}
