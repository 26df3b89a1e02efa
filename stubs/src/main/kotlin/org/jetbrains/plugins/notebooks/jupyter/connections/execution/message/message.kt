// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

/** A message of the Jupyter protocol; [messageContent] is its "content" object. */
class JupyterMessage(messageType: String, val messageContent: ObjectNode)
