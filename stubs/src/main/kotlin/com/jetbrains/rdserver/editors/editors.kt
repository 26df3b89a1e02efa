// Stand-in for the host (split-mode backend): called members only.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

/** Keeps an editor's text in step with its frontend peer; each change the frontend sees gets a new version. */
class EditorSynchronizer {
  @Volatile
  var version: Int = 0
    private set

  fun nextVersion(): Int = ++version
  fun isVersionEqualTo(expected: Int): Boolean = version == expected
}

object BackendEditorHost {
  private val KEY = Key.create<EditorSynchronizer>("EditorSynchronizer")

  /** null for an editor that has no frontend peer. */
  @JvmStatic
  fun getSynchronizer(editor: Editor): EditorSynchronizer? = editor.getUserData(KEY)

  @JvmStatic
  fun synchronize(editor: Editor): EditorSynchronizer = getSynchronizer(editor) ?: EditorSynchronizer().also { editor.putUserData(KEY, it) }
}

/** Keeps the follower's caret where the leader's is, while [lifetime] lives. */
class EditorToEditorSynchronizer(private val lead: EditorImpl, private val follower: EditorImpl, lifetime: Lifetime) {
  fun install() {
    follower.caretModel.moveToOffset(lead.caretModel.offset)
  }

  fun dump(): String = "$lead -> $follower"
}
