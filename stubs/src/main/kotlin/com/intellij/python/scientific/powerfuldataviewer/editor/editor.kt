// Stand-in for the host (scientific plug-in, data viewer): called members only.
package com.intellij.python.scientific.powerfuldataviewer.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.PyFrameAccessor
import java.nio.file.Paths

/** The data of [fullName] in [frameAccessor]'s frame, opened as an editor tab. */
class DataViewVirtualFile(val editor: Editor?, val cellLines: IntRange?, val fullName: String, val frameAccessor: PyFrameAccessor?,
                          val outputExpression: String) : VirtualFile(Paths.get(fullName)) {
  override val name: String get() = fullName
  override val url: String get() = "dataview://$fullName"
  override val isValid: Boolean get() = true
  override val isDirectory: Boolean get() = false
  override fun contentsToByteArray(): ByteArray = ByteArray(0)
}
