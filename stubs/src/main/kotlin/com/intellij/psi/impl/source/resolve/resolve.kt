// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.impl.source.resolve

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

/** Resolves references; nothing is kept between calls here, as any change may alter the result. */
class ResolveCache private constructor() {
  fun interface AbstractResolver<R : PsiReference, T> {
    fun resolve(ref: R, incompleteCode: Boolean): T?
  }

  fun <R : PsiReference, T : PsiElement> resolveWithCaching(ref: R, resolver: AbstractResolver<R, out T>, needToPreventRecursion: Boolean,
                                                            incompleteCode: Boolean): T? = resolver.resolve(ref, incompleteCode)

  companion object {
    private val instance = ResolveCache()
    @JvmStatic
    fun getInstance(project: Project): ResolveCache = instance
  }
}
