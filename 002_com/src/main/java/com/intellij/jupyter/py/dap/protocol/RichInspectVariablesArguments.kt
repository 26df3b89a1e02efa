/*
 * Arguments for richInspectVariables, where frameId is null by default when no frame is given.
 */
package com.intellij.jupyter.py.dap.protocol

data class RichInspectVariablesArguments(val variableName: String, val frameId: Int? = null)
