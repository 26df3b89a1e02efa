// Stand-in for the host (IDE platform, code completion): called members only, and the completion
// that the host runs at an editor's caret.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import standin.host.HostLog
import standin.host.PluginRegistry

/** Where completion runs: the element at the caret ([position]) of [originalFile], the caret [offset] and its [editor]. */
class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int, val editor: Editor)

/** The items a completion offers. */
class CompletionResultSet internal constructor() {
  internal val items = mutableListOf<LookupElement>()

  fun addElement(element: LookupElement) { items += element }
}

abstract class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

/**
 * Completion at the caret of an editor: every `completion.contributor` registered for the language of
 * a file of the editor's view (or a language it is a dialect of) adds its items to the lookup.
 */
class CodeCompletionHandlerBase {
  /** The items of the lookup (the host log names them). */
  fun invokeCompletion(project: Project, editor: Editor): List<LookupElement> {
    val offset = editor.caretModel.offset
    val result = CompletionResultSet()
    for (file in editor.virtualFile?.let { PsiManager.getInstance(project).findViewProvider(it) }?.allFiles.orEmpty()) {
      val languages = generateSequence(file.language) { it.baseLanguage }.map { it.id }.toList()
      val position = file.findElementAt(maxOf(offset - 1, 0)) ?: file
      for (reg in PluginRegistry.extensionsOf("com.intellij.completion.contributor").filter { it.attributes["language"] in languages }) {
        (PluginRegistry.instantiate(reg, project) as CompletionContributor)
          .fillCompletionVariants(CompletionParameters(position, file, offset, editor), result)
      }
    }
    HostLog.event("lookup: ${result.items.joinToString { it.lookupString }}")
    return result.items
  }
}
