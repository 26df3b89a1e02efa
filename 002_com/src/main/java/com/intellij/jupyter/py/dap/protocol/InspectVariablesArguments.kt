/*
 * Names the single variable sent with an inspectVariables request.
 */
package com.intellij.jupyter.py.dap.protocol

data class InspectVariablesArguments(val variableName: String)
