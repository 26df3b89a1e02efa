/*
 * Chooses a FrontendOnly call strategy for a fixed set of editor actions when the edited file's
 * name maps to the YAML file type. Any other action or file gets null. The action id is checked
 * before the file type lookup, so other actions skip that lookup.
 */
package com.intellij.yaml.frontend

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer
import org.jetbrains.yaml.YAMLFileType

private val SUPPRESSED_ACTION_IDS = setOf(
  "EditorBackSpace",
  "EditorEnter",
  "EditorMatchBrace",
  "ReformatCode",
  "EditorPaste")

class YamlFrontendEditorActionCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  override fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind? {
    if (actionId !in SUPPRESSED_ACTION_IDS) return null
    // An editor without a virtual file yields null, and the file type comes from the file name
    // alone, not from its content.
    return editor.virtualFile?.nameSequence?.let { editedFileName ->
      val fileType: FileType = FileTypeManager.getInstance().getFileTypeByFileName(editedFileName)
      if (fileType == YAMLFileType.YML) {
        ActionCallStrategyKind.FrontendOnly
      }
      else null
    }
  }
}
