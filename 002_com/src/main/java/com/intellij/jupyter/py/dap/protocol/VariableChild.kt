package com.intellij.jupyter.py.dap.protocol

/**
 * One variable in an inspectVariables reply: its name, value and type as the kernel prints them,
 * and the reference to ask for its own children (0 when it has none; the kernel gives an object id,
 * which may exceed an Int).
 */
data class VariableChild(
  val name: String,
  val value: String? = null,
  val type: String? = null,
  val variablesReference: Long = 0,
)
