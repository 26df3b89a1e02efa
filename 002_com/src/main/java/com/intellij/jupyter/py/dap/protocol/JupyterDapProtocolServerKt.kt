/*
 * Gives each Jupyter debug request a suspending call on CommandScope. Each call builds the
 * argument object from plain parameters, casts server to JupyterDapProtocolServer, sends the
 * request and suspends until the future completes. JvmName keeps the facade class name fixed for
 * Java callers.
 */
@file:JvmName("JupyterDapProtocolServerKt")

package com.intellij.jupyter.py.dap.protocol

import com.intellij.platform.dap.CommandScope
import com.intellij.util.io.await

/**
 * The cast throws ClassCastException if the scope's server does not implement
 * JupyterDapProtocolServer.
 */
suspend fun CommandScope.dumpCell(code: String): DumpCellResult = (server as JupyterDapProtocolServer).dumpCell(DumpCellArguments(code)).await()

suspend fun CommandScope.debugInfo(breakpoints: List<DebugInfoBreakpoint>? = null): DebugInfoResult = (server as JupyterDapProtocolServer).debugInfo(DebugInfoArguments(breakpoints)).await()

suspend fun CommandScope.inspectVariables(variableName: String): InspectVariablesResult = (server as JupyterDapProtocolServer).inspectVariables(InspectVariablesArguments(variableName)).await()

suspend fun CommandScope.richInspectVariables(variableName: String, frameId: Int? = null): RichInspectVariablesResult = (server as JupyterDapProtocolServer).richInspectVariables(RichInspectVariablesArguments(variableName, frameId)).await()

suspend fun CommandScope.copyToGlobals(srcVariableName: String, dstVariableName: String? = null, srcFrameId: Int? = null): CopyToGlobalsResult = (server as JupyterDapProtocolServer).copyToGlobals(CopyToGlobalsArguments(srcVariableName, dstVariableName, srcFrameId)).await()
