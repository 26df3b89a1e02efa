/*
 * Suppresses incoming highlighters only in documents whose file has the YAML file type, and only
 * when the attribute id starts with the IJ.YAML prefix.
 */
package com.intellij.yaml.frontend

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.FrontendHighlighterSuppressionHandler
import org.jetbrains.yaml.YAMLFileType

private const val YAML_BACKEND_HIGHLIGHTER_ID = "IJ.YAML"

internal class YamlFrontendHighlightingSuppressor : FrontendHighlighterSuppressionHandler {
  override fun shouldSuppress(highlighterModel: HighlighterModel, document: Document): Boolean {
    // A document with no backing file gives a null file, which fails the type check and returns
    // false.
    val file = FileDocumentManager.getInstance().getFile(document)
    return when {
      file?.fileType == YAMLFileType.YML -> isYamlSyntaxHighlightingFromBackend(highlighterModel.properties.attributeId)
      else -> false
    }
  }

  private fun isYamlSyntaxHighlightingFromBackend(highlighterId: String): Boolean =
    highlighterId.startsWith(YAML_BACKEND_HIGHLIGHTER_ID)
}
