/*
 * Adds five request methods to the standard debug protocol server. lsp4j sends each one under the
 * name in its @JsonRequest annotation and returns the reply as a CompletableFuture. The suspend
 * wrappers in JupyterDapProtocolServerKt await that future after casting the session server to
 * this interface.
 */
package com.intellij.jupyter.py.dap.protocol

import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import java.util.concurrent.CompletableFuture

/**
 * Jupyter-specific debug requests on top of the standard debug protocol server.
 */
interface JupyterDapProtocolServer : IDebugProtocolServer {
  /**
   * The method name sent over JSON-RPC is this string, not the Kotlin function name.
   */
  @JsonRequest("dumpCell")
  fun dumpCell(params: DumpCellArguments): CompletableFuture<DumpCellResult>

  @JsonRequest("debugInfo")
  fun debugInfo(params: DebugInfoArguments): CompletableFuture<DebugInfoResult>

  @JsonRequest("inspectVariables")
  fun inspectVariables(params: InspectVariablesArguments): CompletableFuture<InspectVariablesResult>

  @JsonRequest("richInspectVariables")
  fun richInspectVariables(params: RichInspectVariablesArguments): CompletableFuture<RichInspectVariablesResult>

  @JsonRequest("copyToGlobals")
  fun copyToGlobals(params: CopyToGlobalsArguments): CompletableFuture<CopyToGlobalsResult>
}
