/*
 * Holds the cell source text sent with a dumpCell request.
 */
package com.intellij.jupyter.py.dap.protocol

data class DumpCellArguments(val code: String)
