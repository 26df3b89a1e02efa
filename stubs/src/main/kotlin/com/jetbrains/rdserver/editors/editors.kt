// Stand-in for the host (editor mirroring of the backend): called members only.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** Keeps the follower's caret where the leader's is, while [lifetime] lives. */
class EditorToEditorSynchronizer(private val lead: EditorImpl, private val follower: EditorImpl, private val lifetime: Lifetime) {
  fun install() {
    follower.caretModel.moveToOffset(lead.caretModel.offset)
  }

  fun dump(): String = "$lead -> $follower"
}
