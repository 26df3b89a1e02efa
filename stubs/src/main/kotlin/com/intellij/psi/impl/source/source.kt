// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** A PSI element that holds no file: a context for made-up elements. */
class DummyHolder(override val project: Project, override val context: PsiElement?) : PsiElement {
  override val parent: PsiElement? get() = null
  override val children: Array<PsiElement> get() = emptyArray()
  override val textRange: TextRange get() = TextRange(0, 0)
  override val text: String get() = ""
}

object DummyHolderFactory {
  @JvmStatic
  fun createHolder(manager: PsiManager, context: PsiElement?): DummyHolder = DummyHolder(manager.project, context)
}

/** A file's PSI made from text; it may be told the file it stands for ([setOriginalFile]). */
open class PsiFileImpl(override val project: Project, override val text: String, private val file: com.intellij.openapi.vfs.VirtualFile?) :
  com.intellij.psi.PsiFile, com.intellij.psi.PsiFileSystemItem {
  var originalFile: com.intellij.psi.PsiFile = this
    private set
  override val children: Array<PsiElement> = emptyArray()
  override val virtualFile: com.intellij.openapi.vfs.VirtualFile? get() = file ?: originalFile.takeIf { it !== this }?.virtualFile

  fun setOriginalFile(original: com.intellij.psi.PsiFile) { originalFile = original }
}
