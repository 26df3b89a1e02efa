/*
 * Starts a frontend suggestion request for a backend completion session, but only when the editor
 * has a synchronizer whose version equals the expected one. Otherwise it returns null, so the
 * caller gets no flow.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.jetbrains.rdserver.editors.BackendEditorHost

import kotlinx.coroutines.flow.Flow

internal suspend fun signedSuggestionChannel(
  request: InlineCompletionRequest,
  expectedEditorVersion: Int,
  handler: BackendInlineCompletionHandler,
  sessionId: InlineCompletionSessionId
): Flow<SignedInlineCompletionSuggestion>? {
  val monitor = BackendEditorHost.getSynchronizer(request.editor)

  if (monitor == null) {
    return null
  }

  if (!monitor.isVersionEqualTo(expectedEditorVersion)) {
    return null
  }

  // The flow comes straight from the handler's frontend request for this session and request.
  return handler.invokeFrontendRequest(sessionId, request)
}
