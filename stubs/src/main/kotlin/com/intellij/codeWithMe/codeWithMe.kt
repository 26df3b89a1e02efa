// Stand-in for the host (client ids of the IDE platform): called members only.
package com.intellij.codeWithMe

import com.intellij.concurrency.client.ClientIdPropagation
import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Who the current code works for: the host's own user (the local id) or a guest. */
data class ClientId(val value: String) {
  override fun toString(): String = value

  /** Whether client ids are valid while their sessions exist; the stand-in knows all ids as valid. */
  class ClientIdService {
    fun isValid(clientId: ClientId?): Boolean = clientId != null
  }

  class ContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ContextElement>
  }

  companion object {
    @JvmField
    val defaultLocalId: ClientId = ClientId("Host")
    private val service = ClientIdService()

    @JvmStatic
    val localId: ClientId get() = defaultLocalId

    @JvmStatic
    val currentOrNull: ClientId? get() = ClientIdPropagation.getCurrentClientIdString()?.let { ClientId(it) }

    @get:JvmName("current")
    val current: ClientId get() = currentOrNull ?: localId

    @JvmStatic
    fun getCurrent(): ClientId = current

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean get() = current == localId

    @JvmStatic
    fun isFakeLocalId(clientId: ClientId?): Boolean = false

    @JvmStatic
    fun getCachedService(): ClientIdService? = service

    @JvmStatic
    fun getClientIdLogger(): Logger = Logger.getInstance(ClientId::class.java)

    /** Runs [action] with [clientId] current. */
    @JvmStatic
    inline fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = ClientIdPropagation.getCurrentClientIdString()
      ClientIdPropagation.setCurrentClientIdString(clientId?.value)
      try {
        return action()
      }
      finally {
        ClientIdPropagation.setCurrentClientIdString(old)
      }
    }
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientId.ContextElement(this)
