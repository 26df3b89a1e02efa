/*
 * Checks that ServerNotifyUpdate, run for a client and a document, writes into a remote session's
 * active-clients map the RdDocumentId under which that document is shared, keyed by the client's
 * id. When the document is not shared, the client's entry is cleared instead. Setup registers one
 * guest app session holding one project session and shares a document through that session's
 * BackendDocumentHost. The session is removed in finally, so it leaves the application-wide
 * manager even when an assertion fails.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.document.RdDocumentId
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ServerNotifyUpdateTest {
  @Test
  fun `each remote session learns which shared document a client is on`() {
    val sessions = ApplicationManager.getApplication().getService(ClientSessionsManager::class.java)
    val ann = ClientAppSession(ClientId("ann"), ClientKind.GUEST, "Ann")
    val annProject = ClientProjectSession(Project("demo", null), ann)
    // Ann's project session is listed in her app session before the app session is registered; the
    // active-clients map read below belongs to this project session's protocol model.
    ann.projectSessions += annProject
    sessions.addSession(ann)
    try {
      val shared = Document("shared text")
      val id = RdDocumentId("Main.kt", true)
      BackendDocumentHost.getInstance(ann).share(shared, id)
      val activeClients = annProject.protocolModel.cwmActiveClientsModel.activeClients

      // Bob has no session here; his id only serves as the key written into ann's map.
      ServerNotifyUpdate(ClientId("bob"), shared).run()
      assertEquals(id, activeClients["bob"])

      // A document that was never shared removes bob's entry rather than leaving the previous id
      // in place.
      ServerNotifyUpdate(ClientId("bob"), Document("not shared")).run()
      assertNull(activeClients["bob"])
    }
    finally {
      sessions.removeSession(ann)
    }
  }
}
