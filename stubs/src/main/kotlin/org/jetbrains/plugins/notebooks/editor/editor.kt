// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** Told of each notebook editor the notebooks plug-in creates. */
interface NotebookEditorCreatedCallback {
  fun editorCreated(editor: Editor)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NotebookEditorCreatedCallback> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookEditorCreatedCallback")
  }
}

/** The cell ids of an editor's executions, by execution count. */
class JupyterExecutionHistoryProvider private constructor() {
  private val ids = java.util.concurrent.ConcurrentHashMap<Int, String>()

  fun onCellExecuted(executionCount: Int, cellId: String) { ids[executionCount] = cellId }
  fun getIdForExecutionCount(executionCount: Int): String? = ids[executionCount]

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<JupyterExecutionHistoryProvider>("JupyterExecutionHistoryProvider")

    @JvmStatic
    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider =
      synchronized(editor) { editor.getUserData(KEY) ?: JupyterExecutionHistoryProvider().also { editor.putUserData(KEY, it) } }
  }
}
