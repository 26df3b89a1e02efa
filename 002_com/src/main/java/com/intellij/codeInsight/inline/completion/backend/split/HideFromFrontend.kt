/*
 * Handles a frontend request to hide an inline completion. It finds the editor, the live session
 * with the given id and the editor's handler, then hard-hides that session's context with the
 * given finish type.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.editor.impl.EditorId

internal suspend fun BackendInlineCompletionRemoteApiImpl.hideFromFrontend(
  editorId: EditorId,
  sessionId: InlineCompletionSessionId,
  finishType: InlineCompletionUsageTracker.ShownEvents.FinishType
) {
  val editor = editorId.findEditorOrNullLogging() ?: return
  // If any of these lookups fails, the call returns silently.
  val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return
  val handler = BackendInlineCompletionHandler.getOrNullLogging(editor) ?: return
  handler.hardHide(session.context, finishType)
}
