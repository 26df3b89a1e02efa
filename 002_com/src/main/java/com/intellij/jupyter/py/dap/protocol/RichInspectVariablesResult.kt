/*
 * The reply to richInspectVariables: a data map and a metadata map that is null by default.
 */
package com.intellij.jupyter.py.dap.protocol

data class RichInspectVariablesResult(val data: Map<String, Any>, val metadata: Map<String, Any>? = null)
