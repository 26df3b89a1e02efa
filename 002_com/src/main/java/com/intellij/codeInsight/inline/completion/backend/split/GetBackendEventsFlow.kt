/*
 * Exposes one editor's backend inline completion event stream as an RPC flow, finding the editor
 * by its id.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull

import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc

internal suspend fun getBackendEventsFlow(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> {
  // A missing editor or handler gives an empty flow instead of an error.
  val editor = editorId.findEditorOrNull() ?: return RpcFlow.empty()
  val handler = BackendInlineCompletionHandler.getOrNull(editor) ?: return RpcFlow.empty()
  val events = handler.backendEvents
  return events.toRpc()
}
