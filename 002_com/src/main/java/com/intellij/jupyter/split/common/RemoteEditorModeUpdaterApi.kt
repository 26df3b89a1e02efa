package com.intellij.jupyter.split.common

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

/**
 * This interface is used for updating the notebook editor mode of an editor.
 */
@Rpc
interface RemoteEditorModeUpdaterApi : RemoteApi<Unit> {
  /**
   * Suspends until the remote side handles the call; it returns no value to the caller.
   */
  suspend fun setEditorMode(editorId: EditorId, mode: NotebookEditorMode)
}
