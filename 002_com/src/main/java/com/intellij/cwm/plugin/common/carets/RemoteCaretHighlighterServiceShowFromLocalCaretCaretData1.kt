/*
 * Maps a local caret to a remote caret model, building it from the given remote caret data with
 * showSelection forced to true.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.editor.Caret
import com.jetbrains.codeWithMe.model.RemoteCaretData

internal class RemoteCaretHighlighterServiceShowFromLocalCaretCaretData1(private val remoteCaretData: RemoteCaretData) : (Caret) -> RemoteCaretModel {
  override fun invoke(it: Caret): RemoteCaretModel {
    return it.createRemoteCaretModel(remoteCaretData.copy(showSelection = true))
  }

}
