// Stand-in for the host (split-mode frontend): called members only.
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

interface FrontendEditorActionHandlerStrategyCustomizer {
  /** null: the default strategy. */
  fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FrontendEditorActionHandlerStrategyCustomizer> =
      ExtensionPointName("com.intellij.rdclient.editorActionHandlerStrategyCustomizer")
  }
}
