// Stand-in for the host (Jupyter core plug-in, kernel messages): called members only.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

/** The header of a Jupyter message: its id, its type (e.g. "debug_request") and the session it belongs to. */
data class JupyterMessageHeader(val msgId: String, val msgType: String, val session: String)

/** A Jupyter wire message on one of the kernel's channels ("shell", "control", "iopub"). */
data class JupyterMessage(
  val channel: String,
  val header: JupyterMessageHeader,
  val messageContent: ObjectNode,
  val parentHeader: JupyterMessageHeader? = null,
)
