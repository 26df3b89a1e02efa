// Stand-in for the host (remote servers: agents): called members only.
package com.intellij.remoteServer.agent.util

/** Where an agent reports the errors of its calls. */
fun interface CloudAgentErrorHandler {
  fun onError(message: String)
}
