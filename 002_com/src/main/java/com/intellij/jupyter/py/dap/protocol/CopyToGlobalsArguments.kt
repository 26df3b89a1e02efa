/*
 * Request data naming a source variable, with an optional destination name and frame.
 */
package com.intellij.jupyter.py.dap.protocol

data class CopyToGlobalsArguments(
  val srcVariableName: String,
  val dstVariableName: String? = null,
  val srcFrameId: Int? = null,
)
