package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay

/**
 * The project's shared session once one was started: its id and how it is hosted (for a session the
 * host listens for, the address it listens on; [HostSessionManager] starts it).
 */
@Service(Service.Level.PROJECT)
class CwmSessionService {
  @Volatile
  private var sessionId: String? = null
  @Volatile
  private var state: Any? = null

  fun getSessionId(): String? = sessionId

  fun getSessionState(): Any? = state

  internal fun sessionStarted(id: String, sessionState: Any) {
    sessionId = id
    state = sessionState
  }

  companion object {
    fun getInstance(project: Project): CwmSessionService = project.service()
  }
}

/** A session hosted through the lobby. */
class LobbySessionState(private val connection: LobbyConnection?) {
  fun getLobbyConnection(): LobbyConnection? = connection
}

class LobbyConnection(private val sessionClient: LobbySessionClient?) {
  fun getSessionClient(): LobbySessionClient? = sessionClient
}

/** Runs [action], again after [delaySeconds] when it fails, at most [times] times in all. */
suspend fun <T> withRetries(delaySeconds: Double, times: Int, action: suspend () -> T): T {
  repeat(times - 1) {
    try {
      return action()
    }
    catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    }
    catch (_: Exception) {
      delay((delaySeconds * 1000).toLong())
    }
  }
  return action()
}
