// Stand-in for the host (split-mode frontend): called members only.
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterModel

interface FrontendHighlighterSuppressionHandler {
  fun shouldSuppress(highlighterModel: HighlighterModel, document: Document): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FrontendHighlighterSuppressionHandler> =
      ExtensionPointName("com.intellij.rdclient.highlighterSuppressionHandler")
  }
}
