/*
 * Declares an RPC contract in which every call names its editor by EditorId, and one call returns
 * a stream of messages for that editor.
 */
package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

/**
 * Asynchronous RPC for handling the web-view part of Jupyter output.
 */
@Rpc
interface RemoteJupyterWebViewClientApi : RemoteApi<Unit> {

  suspend fun getBackToFrontMessageFlow(editorId: EditorId): RpcFlow<WebViewBackToFrontMessage>
  suspend fun messageFromFrontEndArrived(editorId: EditorId, message: String)
  /**
   * The result type is nullable, so callers must handle a null path.
   */
  suspend fun resolveFilePath(editorId: EditorId, path: String): String?
}
