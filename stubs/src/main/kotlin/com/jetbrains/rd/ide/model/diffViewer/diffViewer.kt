// Stand-in for the host (diff viewers of a session's protocol): called members only.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.ide.model.ProtocolModel

class DiffViewersModel

val ProtocolModel.diffViewersModel: DiffViewersModel get() = part("diffViewersModel") { DiffViewersModel() }
