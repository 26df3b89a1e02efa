/*
 * Declares a single RPC call that passes a project's image bytes for display in a tool window.
 */
package com.intellij.jupyter.split.common

import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteJupyterPlotsApi : RemoteApi<Unit> {

  suspend fun openImageInPyPlotToolwindow(projectId: ProjectId, image: ByteArray)
}
