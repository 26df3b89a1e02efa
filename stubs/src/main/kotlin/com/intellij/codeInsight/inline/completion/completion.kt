// Stand-in for the host (IDE platform, inline completion): called members only.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow

/** A request for inline completion at [endOffset] of [editor]. */
class InlineCompletionRequest(val editor: Editor, val file: PsiFile, val endOffset: Int)

/** How a provider shows itself, with the actions of its tooltip. */
open class InlineCompletionProviderPresentation(val actions: List<AnAction> = emptyList())

/** Gives inline completion suggestions: the text to insert, in pieces. */
interface InlineCompletionProvider {
  val providerPresentation: InlineCompletionProviderPresentation
  fun getSuggestion(request: InlineCompletionRequest): Flow<String>
}
