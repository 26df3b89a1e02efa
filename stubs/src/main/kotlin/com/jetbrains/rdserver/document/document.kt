// Stand-in for the host (documents of one session): called members only.
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.RdDocumentId
import java.util.concurrent.ConcurrentHashMap

@com.intellij.openapi.components.Service
/** The documents a session shares, each with its synchronizer. */
class BackendDocumentHost {
  private val synchronizers = ConcurrentHashMap<Document, PatchEngineDocumentSynchronizer>()

  fun tryGetSynchronizer(document: Document): PatchEngineDocumentSynchronizer? = synchronizers[document]

  /** The host's part: the session opens [document] under [id]. */
  fun share(document: Document, id: RdDocumentId): PatchEngineDocumentSynchronizer =
    synchronizers.computeIfAbsent(document) { PatchEngineDocumentSynchronizer(it, id) }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)
  }
}
