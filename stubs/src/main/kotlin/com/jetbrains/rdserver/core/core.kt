// Stand-in for the host (session protocols of the backend): called members only.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientSession
import com.jetbrains.rdclient.client.ProtocolModel

/** The protocol model of this session, made on first use. */
val ClientSession.protocolModel: ProtocolModel
  get() = synchronized(this) { getUserData(KEY) ?: ProtocolModel().also { putUserData(KEY, it) } }

private val KEY = com.intellij.openapi.util.Key.create<ProtocolModel>("protocolModel")
