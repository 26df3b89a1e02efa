// Stand-in for the host (diff viewers of a session's protocol): called members only.
package com.jetbrains.rd.ide.model.diffViewer

import com.intellij.openapi.util.Key
import com.jetbrains.rdclient.client.ProtocolModel

class DiffViewersModel

val ProtocolModel.diffViewersModel: DiffViewersModel
  get() = synchronized(this) { getUserData(DIFF_VIEWERS) ?: DiffViewersModel().also { putUserData(DIFF_VIEWERS, it) } }

private val DIFF_VIEWERS = Key.create<DiffViewersModel>("diffViewersModel")
