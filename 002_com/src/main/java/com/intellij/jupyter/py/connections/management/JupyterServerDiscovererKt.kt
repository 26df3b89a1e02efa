/*
 * Defines the message-bus topic, named for Jupyter server discovery, that carries
 * JupyterServerListener events.
 */
@file:JvmName("JupyterServerDiscovererKt")

package com.intellij.jupyter.py.connections.management

import com.intellij.util.messages.Topic
import org.jetbrains.plugins.notebooks.jupyter.connections.management.JupyterServerListener

val JUPYTER_SERVER_DISCOVERY_TOPIC: Topic<JupyterServerListener> =
  Topic("Jupyter servers discovery", JupyterServerListener::class.java)
