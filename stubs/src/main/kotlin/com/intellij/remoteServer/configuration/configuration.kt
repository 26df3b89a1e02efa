// Stand-in for the host (remote servers: the Services view's servers): called members only.
package com.intellij.remoteServer.configuration

import com.intellij.remoteServer.ServerType

/** A server's settings; the stand-in keeps them as one text. */
interface ServerConfiguration {
  fun loadState(state: String)
}

class RemoteServer<C : ServerConfiguration>(val name: String, val type: ServerType<C>, val configuration: C) {
  override fun toString(): String = name
}

/**
 * The configured servers. The stand-in starts with those named in `host.remote.servers`
 * (`typeId:name=state;...`), each made by its registered type.
 */
class RemoteServersManager private constructor() {
  private val servers = java.util.concurrent.CopyOnWriteArrayList<RemoteServer<*>>()

  init {
    for (entry in System.getProperty("host.remote.servers").orEmpty().split(';').filter { it.isNotBlank() }) {
      val typeId = entry.substringBefore(':')
      val type = ServerType.EP_NAME.extensionList.firstOrNull { it.id == typeId } ?: continue
      addServer(createServer(type, entry.substringAfter(':').substringBefore('='), entry.substringAfter('=', "")))
    }
  }

  fun getServers(): List<RemoteServer<*>> = servers.toList()

  fun <C : ServerConfiguration> getServers(type: ServerType<C>): List<RemoteServer<C>> {
    @Suppress("UNCHECKED_CAST")
    return servers.filter { it.type === type } as List<RemoteServer<C>>
  }

  fun <C : ServerConfiguration> createServer(type: ServerType<C>, name: String, state: String): RemoteServer<C> =
    RemoteServer(name, type, type.createDefaultConfiguration().also { if (state.isNotEmpty()) it.loadState(state) })

  fun addServer(server: RemoteServer<*>) { servers += server }


  companion object {
    private val manager by lazy { RemoteServersManager() }
    @JvmStatic
    fun getInstance(): RemoteServersManager = manager
  }
}
