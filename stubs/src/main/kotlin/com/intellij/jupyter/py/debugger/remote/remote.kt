// Stand-in for the host (the Jupyter Python plug-in's remote-debugger package; it holds no file of
// the first commit): called members only.
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import java.util.UUID

/** Wraps a DAP request as the content of a Jupyter debug_request on the control channel of [sessionId]. */
class JupyterDebugRequestMessageBuilder(private val request: ObjectNode, private val sessionId: String) {
  fun build(): JupyterMessage =
    JupyterMessage("control", JupyterMessageHeader(UUID.randomUUID().toString(), "debug_request", sessionId), request)
}
