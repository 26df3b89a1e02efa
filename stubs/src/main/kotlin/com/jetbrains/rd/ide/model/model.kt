// Stand-in for the host (split-mode protocol model): called members only.
package com.jetbrains.rd.ide.model

import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.ide.document.RdDocumentId
import com.jetbrains.rdclient.client.ProtocolModel

enum class ActionCallStrategyKind { FrontendOnly }

class HighlighterProperties(val attributeId: String)

/** A highlighter that the backend sent to the frontend. */
class HighlighterModel(val properties: HighlighterProperties)

/** The id of a text control shared between backend and frontend. */
data class TextControlId(val id: String)

/** Which document each client is on. */
class CwmActiveClientsModel {
  val activeClients = RdMap<String, RdDocumentId>()
}

val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel
  get() = synchronized(this) { getUserData(ACTIVE_CLIENTS) ?: CwmActiveClientsModel().also { putUserData(ACTIVE_CLIENTS, it) } }

private val ACTIVE_CLIENTS = Key.create<CwmActiveClientsModel>("cwmActiveClientsModel")

/** A call whose handler the receiving side sets; no other side calls it here. */
class RdCall<T> {
  fun set(handler: (T) -> Unit) {}
}

/** A node of the Local Changes tree as the frontend shows it. */
data class RdLocalChangesItem(val children: List<Int>, val text: String, val icon: String?, val isHelperNode: Boolean,
                              val backgroundColor: Int?)

class LocalChangesTreeModel {
  val nodes: MutableMap<Int, RdLocalChangesItem> = java.util.concurrent.ConcurrentHashMap()
  val roots: com.jetbrains.rd.util.reactive.Property<List<Int>> = com.jetbrains.rd.util.reactive.Property(emptyList())
}

/** The Local Changes window of a remote client. */
class LocalChangesWindowModel {
  val title: com.jetbrains.rd.util.reactive.Property<String> = com.jetbrains.rd.util.reactive.Property("")
  val tree: LocalChangesTreeModel = LocalChangesTreeModel()
  val showDiff: RdCall<Int> = RdCall()
}
