/*
 * Response data giving the name the copied variable was stored under.
 */
package com.intellij.jupyter.py.dap.protocol

data class CopyToGlobalsResult(
  val destVariableName: String,
)
