/*
 * Holds the list of variables returned by an inspectVariables request.
 */
package com.intellij.jupyter.py.dap.protocol

data class InspectVariablesResult(val variables: List<VariableChild>)
