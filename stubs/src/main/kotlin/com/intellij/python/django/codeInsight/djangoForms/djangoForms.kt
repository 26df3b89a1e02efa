// Stand-in for the host (Django plug-in): called members only. Its references are not made here.
package com.intellij.python.django.codeInsight.djangoForms

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

object DjangoFormsReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> = PsiReference.EMPTY_ARRAY
}
