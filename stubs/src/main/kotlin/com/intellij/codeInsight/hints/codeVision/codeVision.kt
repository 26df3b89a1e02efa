// Stand-in for the host (IDE platform): called members only, and the daemon's pass over the
// registered code vision providers.
package com.intellij.codeInsight.hints.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import standin.host.PluginRegistry

interface DaemonBoundCodeVisionProvider {
  val defaultAnchor: CodeVisionAnchorKind
  val relativeOrderings: List<CodeVisionRelativeOrdering>
  val id: String
  val groupId: String
  val name: String

  fun preparePreview(editor: Editor, file: PsiFile) {}
  fun computeForEditor(editor: Editor, file: PsiFile): List<Pair<TextRange, CodeVisionEntry>>

  companion object {
    /** What every registered provider shows in [editor] for [file]. */
    @JvmStatic
    fun computeAll(editor: Editor, file: PsiFile): List<Pair<TextRange, CodeVisionEntry>> =
      PluginRegistry.extensionsOf("com.intellij.codeInsight.daemonBoundCodeVisionProvider")
        .map { PluginRegistry.instantiate(it, file.project) as DaemonBoundCodeVisionProvider }
        .flatMap { it.computeForEditor(editor, file) }
  }
}
