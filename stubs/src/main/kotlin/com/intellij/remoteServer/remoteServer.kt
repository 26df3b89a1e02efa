// Stand-in for the host (remote servers: the Services view's servers): called members only.
package com.intellij.remoteServer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.runtime.ServerConnector

/** A kind of server (registered as `com.intellij.remoteServer.type`): makes configurations and connectors. */
abstract class ServerType<C : ServerConfiguration>(val id: String) {
  abstract val presentableName: String
  abstract fun createDefaultConfiguration(): C
  abstract fun createConnector(configuration: C): ServerConnector<*>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ServerType<*>> = ExtensionPointName.create("com.intellij.remoteServer.type")
  }
}
