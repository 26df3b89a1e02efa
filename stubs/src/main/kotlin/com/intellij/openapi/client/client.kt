// Stand-in for the host (client sessions of the IDE platform): called members only. A session
// is one user's view of the application or of a project: the host's own (local) or a guest's.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import standin.host.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind {
  LOCAL, REMOTE, GUEST, CONTROLLER, ALL;

  fun matches(kind: ClientKind): Boolean = when (this) {
    ALL -> true
    REMOTE -> kind != LOCAL
    else -> kind == this
  }
}

abstract class ClientSession(val clientId: ClientId, val kind: ClientKind, val name: String) : ComponentManager() {
  val isLocal: Boolean get() = kind == ClientKind.LOCAL
  override fun toString(): String = "${javaClass.simpleName}($clientId)"
}

class ClientAppSession(clientId: ClientId, kind: ClientKind, name: String = clientId.value) : ClientSession(clientId, kind, name) {
  override val level: Service.Level get() = Service.Level.APP
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
}

class ClientProjectSession(val project: Project, val appSession: ClientAppSession) :
  ClientSession(appSession.clientId, appSession.kind, appSession.name) {
  override val level: Service.Level get() = Service.Level.PROJECT
}

/** The sessions of the application or of one project; the host adds a guest's when it joins. */
@Service
class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientSession>()

  fun getSessions(kind: ClientKind): List<ClientSession> = sessions.filter { kind.matches(it.kind) }

  /** The host's part: a session begins, and the client services of its kind marked preload in plugin.xml are created. */
  fun addSession(session: ClientSession) {
    sessions.add(session)
    val point = if (session is ClientProjectSession) "com.intellij.projectService" else "com.intellij.applicationService"
    for (reg in PluginRegistry.extensionsOf(point)) {
      val client = reg.attributes["client"] ?: continue
      if (reg.attributes["preload"] != "true" || !ClientKind.valueOf(client.uppercase()).matches(session.kind)) continue
      session.getService(Class.forName(reg.attributes["serviceInterface"] ?: reg.attributes.getValue("serviceImplementation"), true, reg.loader))
    }
  }

  fun removeSession(session: ClientSession) = sessions.remove(session)

  companion object {
    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      getProjectSessions(project, ClientKind.ALL).firstOrNull { it.clientId == clientId }
        ?: if (clientId == ClientId.localId) localSession(project) else null

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      project.getService(ClientSessionsManager::class.java).getSessions(kind).filterIsInstance<ClientProjectSession>()

    private fun localSession(project: Project): ClientProjectSession = synchronized(project) {
      val manager = project.getService(ClientSessionsManager::class.java)
      manager.getSessions(ClientKind.LOCAL).filterIsInstance<ClientProjectSession>().firstOrNull()
        ?: ClientProjectSession(project, ClientAppSession(ClientId.localId, ClientKind.LOCAL)).also { manager.addSession(it) }
    }
  }
}

object ClientSessionsUtil {
  /** The session of the client the current code runs for. */
  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession = application.currentSession

  @JvmStatic
  fun session(project: Project, clientId: ClientId): ClientProjectSession =
    ClientSessionsManager.getProjectSession(project, clientId) ?: error("No session for $clientId")
}

/** The application session of the current client id. */
val Application.currentSession: ClientAppSession
  get() = getService(ClientSessionsManager::class.java).getSessions(ClientKind.ALL).filterIsInstance<ClientAppSession>()
            .firstOrNull { it.clientId == ClientId.current } ?: ClientAppSession(ClientId.current, ClientKind.LOCAL)
