/*
 * Publishes which document a client is viewing to every remote client session. For each remote
 * session, it updates the active-clients map in each of the session's projects: the client id maps
 * to the document id that the session's own synchronizer uses. If that session has no synchronizer
 * for the document, the client id is removed. An error in one session is logged and the loop moves
 * on to the rest.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * The client id is the Update identity, so queued updates for the same client can be merged.
 */
internal class ServerNotifyUpdate(private val clientId: ClientId, private val document: Document) : Update(clientId) {
  override fun run() {
    val sessionsManager = application.service<ClientSessionsManager>()
    // Publish (or clear) the document this client is on to every remote session
    for (session in sessionsManager.getSessions(ClientKind.REMOTE)) {
      // Runs as the remote session's client, so lookups resolve in that client's context.
      ClientId.withClientId(session.clientId) {
        runCatching {
          val appSession = session as ClientAppSession
          appSession.projectSessions.forEach { projectSession ->
            projectSession.protocolModel.cwmActiveClientsModel.activeClients.apply {
              // Document ids differ per session, so each session is resolved on its own.
              val synchronizer = BackendDocumentHost.getInstance(appSession).tryGetSynchronizer(document)
              if (synchronizer != null) {
                put(clientId.value, synchronizer.documentId)
              }
              else {
                remove(clientId.value)
              }
            }
          }
        }.getOrLogException(logger<ClientSessionsManager>())
      }
    }
  }
}
