// Stand-in for the host (IDE platform, client ids): called members only.
package com.intellij.codeWithMe

/** Which client (the local one or a remote guest) the current code runs for. */
data class ClientId(val value: String) {
  companion object {
    private val current = ThreadLocal<ClientId?>()

    @JvmField
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    fun getCurrent(): ClientId = current.get() ?: localId

    /** The client set for this thread, if any. */
    val currentOrNull: ClientId? get() = current.get()

    /** Runs [action] as [clientId]. */
    @JvmStatic
    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try {
        return action()
      }
      finally {
        current.set(previous)
      }
    }
  }
}
