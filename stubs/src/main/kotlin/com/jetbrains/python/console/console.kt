// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.console

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object PydevConsoleRunnerUtil {
  /** Marks the file behind a Python console's input editor. */
  @JvmField
  val CONSOLE_KEY: Key<Boolean> = Key.create("PYDEV_CONSOLE_KEY")

  @JvmStatic
  fun isConsoleView(file: VirtualFile): Boolean = file.getUserData(CONSOLE_KEY) == true
}

object PydevConsoleExecuteActionHandler {
  /** Deletes the text the marker covers. */
  @JvmStatic
  fun deleteString(document: Document, endMarker: RangeMarker) {
    if (endMarker.endOffset > endMarker.startOffset) document.deleteString(endMarker.startOffset, endMarker.endOffset)
  }
}
