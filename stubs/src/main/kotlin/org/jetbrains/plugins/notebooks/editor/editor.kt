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
