/*
 * Exercises the backend half of split inline completion with one editor, a provider that streams
 * "return " then "42", and a session started on that editor. One test has the frontend hide a
 * session by id and checks that only a matching id disposes it and posts a Hide event. The other
 * checks that suggestions are signed with the session id only when the frontend reports the editor
 * version the backend is at.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendInlineCompletionSplitTest {
  private val project = Project("p", null)
  private val editor = Editor(Document("def f():\n    "), project)
  private val provider = object : InlineCompletionProvider {
    override val providerPresentation = InlineCompletionProviderPresentation()
    override fun getSuggestion(request: InlineCompletionRequest) = flowOf("return ", "42")
  }
  /**
   * Offset 13 is the end of the text: "def f():" is 8 characters, the newline 1 and the indent 4.
   */
  private val request = InlineCompletionRequest(editor, object : PsiFile { override val project = this@BackendInlineCompletionSplitTest.project }, 13)
  private val handler = BackendInlineCompletionHandler(editor)
  /**
   * JUnit 5 makes a fresh instance per test method, so each test starts with its own live session.
   */
  private val session = InlineCompletionSession.start(editor, provider, request)

  @Test
  fun `hide from the frontend ends only the live session it names and reaches the event flow`() = runBlocking {
    val api = BackendInlineCompletionRemoteApiImpl()
    // Id -1 names no session, so the live one must survive.
    api.hideFromFrontend(editor.editorId(), InlineCompletionSessionId(-1), FinishType.ESCAPE_PRESSED)
    assertEquals(session, InlineCompletionSession.getOrNull(editor))

    api.hideFromFrontend(editor.editorId(), session.id, FinishType.ESCAPE_PRESSED)
    assertTrue(session.context.isDisposed)
    assertNull(InlineCompletionSession.getOrNull(editor))
    val event = getBackendEventsFlow(editor.editorId()).flow.first()
    assertEquals(InlineCompletionBackendEvent.Hide(session.id, FinishType.ESCAPE_PRESSED), event)
  }

  @Test
  fun `suggestions are signed only when the frontend saw the current editor version`() = runBlocking {
    // Before the editor is synchronized there is no version to match, so nothing is signed.
    assertNull(signedSuggestionChannel(request, 0, handler, session.id))
    val synchronizer = BackendEditorHost.synchronize(editor)
    val version = synchronizer.nextVersion()
    // A version one behind the current one is stale and also yields null.
    assertNull(signedSuggestionChannel(request, version - 1, handler, session.id))
    val signed = signedSuggestionChannel(request, version, handler, session.id)!!.toList()
    assertEquals(listOf(SignedInlineCompletionSuggestion(session.id, "return "), SignedInlineCompletionSuggestion(session.id, "42")), signed)
  }
}
