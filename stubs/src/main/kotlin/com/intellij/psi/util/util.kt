// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiUtilCore {
  @JvmStatic fun getVirtualFile(element: PsiElement?): com.intellij.openapi.vfs.VirtualFile? =
    (element as? PsiFile)?.viewProvider?.virtualFile
}

/** Where the element ends in its file. */
val PsiElement.endOffset: Int get() = textRange.endOffset
