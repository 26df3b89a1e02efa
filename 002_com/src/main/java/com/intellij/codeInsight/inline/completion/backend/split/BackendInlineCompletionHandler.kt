package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.util.Key
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map

/**
 * The backend side of inline completion in an editor of a remote client: tells the frontend what
 * happens to the sessions ([backendEvents]) and answers the frontend's requests for suggestions.
 */
internal class BackendInlineCompletionHandler(private val editor: Editor) {
  private val events = MutableSharedFlow<InlineCompletionBackendEvent>(replay = 16)

  val backendEvents: Flow<InlineCompletionBackendEvent> get() = events

  init {
    editor.putUserData(KEY, this)
  }

  /** Ends the session of [context] at once and tells the frontend why. */
  fun hardHide(context: InlineCompletionContext, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) {
    val session = InlineCompletionSession.getOrNull(editor)?.takeIf { it.context === context } ?: return
    context.dispose()
    InlineCompletionSession.remove(editor)
    events.tryEmit(InlineCompletionBackendEvent.Hide(session.id, finishType))
  }

  /** The suggestion of the session's provider for [request], each piece signed with [sessionId]. */
  fun invokeFrontendRequest(sessionId: InlineCompletionSessionId, request: InlineCompletionRequest): Flow<SignedInlineCompletionSuggestion>? {
    val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return null
    return session.provider.getSuggestion(request).map { SignedInlineCompletionSuggestion(sessionId, it) }
  }

  companion object {
    private val KEY = Key.create<BackendInlineCompletionHandler>("BackendInlineCompletionHandler")

    fun getOrNull(editor: Editor): BackendInlineCompletionHandler? = editor.getUserData(KEY)

    fun getOrNullLogging(editor: Editor): BackendInlineCompletionHandler? =
      getOrNull(editor) ?: null.also { LOG.debug("no backend inline completion handler for $editor") }
  }
}

/** The backend end of the inline-completion rpc: its calls are the extension functions of this class. */
internal class BackendInlineCompletionRemoteApiImpl

private val LOG = logger<BackendInlineCompletionHandler>()

internal fun EditorId.findEditorOrNullLogging(): Editor? =
  findEditorOrNull() ?: null.also { LOG.debug("no editor for $this") }

internal fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNullLogging(
  editor: Editor,
  sessionId: InlineCompletionSessionId,
): InlineCompletionSession? =
  getOrNull(editor)?.takeIf { it.id == sessionId && !it.context.isDisposed }
  ?: null.also { LOG.debug("no alive inline completion session $sessionId") }

/** The context that a tooltip action of this session runs in. */
internal fun InlineCompletionSession.constructDataContextForAction(): DataContext = DataContext { id ->
  when (id) {
    CommonDataKeys.PROJECT.name -> request.file.project
    CommonDataKeys.EDITOR.name -> editor
    CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
    else -> null
  }
}
