/*
 * Wraps a debug-cell source path in an in-memory file whose path reports that string.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Paths
import kotlin.io.path.name

class JupyterDebugCellFile(val sourcePath: String) : LightVirtualFile(Paths.get(sourcePath).name) {
  override val path: String get() = sourcePath
}
