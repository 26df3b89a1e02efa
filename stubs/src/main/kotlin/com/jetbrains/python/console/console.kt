// Stand-in for the host (Python plug-in, console): called members only.
package com.jetbrains.python.console

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/** The Python debug console; the stand-in shows nothing, so attaching a process keeps nothing. */
class PythonDebugLanguageConsoleView : ConsoleView {
  fun attachToProcess(processHandler: ProcessHandler) {}
}

/** Builds the debug console of a Python process. */
class PyDebugConsoleBuilder(project: Project, sdk: Any?) {
  fun getConsole(): ConsoleView = PythonDebugLanguageConsoleView()
}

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
