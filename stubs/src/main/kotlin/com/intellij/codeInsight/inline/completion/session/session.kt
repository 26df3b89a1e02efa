// Stand-in for the host (IDE platform, inline completion): called members only.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicLong

data class InlineCompletionSessionId(val id: Long) {
  companion object {
    private val next = AtomicLong()
    fun create(): InlineCompletionSessionId = InlineCompletionSessionId(next.incrementAndGet())
  }
}

/** The state of a shown suggestion; disposed when the suggestion is hidden. */
class InlineCompletionContext(val editor: Editor) {
  @Volatile
  var isDisposed: Boolean = false
    private set

  fun dispose() { isDisposed = true }
}

/** The inline completion going on in an editor: at most one per editor. */
class InlineCompletionSession(val editor: Editor, val provider: InlineCompletionProvider, val request: InlineCompletionRequest) {
  val id: InlineCompletionSessionId = InlineCompletionSessionId.create()
  val context: InlineCompletionContext = InlineCompletionContext(editor)

  companion object {
    private val KEY = Key.create<InlineCompletionSession>("InlineCompletionSession")

    fun getOrNull(editor: Editor): InlineCompletionSession? = editor.getUserData(KEY)

    fun start(editor: Editor, provider: InlineCompletionProvider, request: InlineCompletionRequest): InlineCompletionSession =
      InlineCompletionSession(editor, provider, request).also { editor.putUserData(KEY, it) }

    fun remove(editor: Editor) = editor.putUserData(KEY, null)
  }
}
