/*
 * Holds the source path returned in reply to dumpCell.
 */
package com.intellij.jupyter.py.dap.protocol

data class DumpCellResult(val sourcePath: String)
