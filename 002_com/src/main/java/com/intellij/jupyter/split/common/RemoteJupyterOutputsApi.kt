package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

/**
 * Asynchronous RPC for requesting the outputs of Jupyter cells.
 *
 * [requestAllOutputs] asks for all outputs of the given editor; results and execution
 * statuses are delivered through [getResultUpdateFlow] and [getStatusUpdateFlow].
 */
@Rpc
interface RemoteJupyterOutputsApi : RemoteApi<Unit> {

  /**
   * Outputs arrive later through the update flows, not as a return value.
   */
  suspend fun requestAllOutputs(editorId: EditorId)

  /**
   * Takes no editor id, so one flow serves every editor.
   */
  suspend fun getResultUpdateFlow(): RpcFlow<CellOutputsData>
  suspend fun getStatusUpdateFlow(): RpcFlow<CellExecutionStatus>
}
