// Stand-in for the host (IDE platform, usage highlighting): called members only.
package com.intellij.codeInsight.highlighting

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

/** Finds what to highlight for the targets under the caret; the ranges found are kept in [readUsages]. */
@JvmSuppressWildcards
abstract class HighlightUsagesHandlerBase<T : PsiElement>(myEditor: Editor, @JvmField protected val myFile: PsiFile) {
  val readUsages: MutableList<TextRange> = ArrayList()

  abstract fun getTargets(): List<T>
  protected abstract fun selectTargets(targets: List<T>, selectionConsumer: Consumer<List<T>>)
  abstract fun computeUsages(targets: List<T>)
  open fun highlightReferences(): Boolean = false

  protected fun addOccurrence(element: PsiElement) { readUsages += element.textRange }

  /** Selects the targets, computes their usages and returns the ranges to highlight. */
  fun highlightUsages(): List<TextRange> {
    selectTargets(getTargets()) { computeUsages(it) }
    return readUsages
  }
}

/** The `highlightUsagesHandlerFactory` extension. */
interface HighlightUsagesHandlerFactory {
  fun createHighlightUsagesHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>?
}

/** A factory given the element at the caret. */
abstract class HighlightUsagesHandlerFactoryBase : HighlightUsagesHandlerFactory {
  override fun createHighlightUsagesHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>? {
    val offset = TargetElementUtil.adjustOffset(file, editor.document, editor.caretModel.offset)
    val target = file.findElementAt(offset) ?: return null
    return createHighlightUsagesHandler(editor, file, target)
  }

  abstract fun createHighlightUsagesHandler(editor: Editor, file: PsiFile, target: PsiElement): HighlightUsagesHandlerBase<*>?
}
