// Stand-in for the host (Django plug-in): called members only. Its references are not made here.
package com.intellij.python.django.packages.restFramework.ref

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

class DrfViewMethodReferenceProvider() : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> = PsiReference.EMPTY_ARRAY
}

class DrfSerializerFieldReferenceProvider() : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> = PsiReference.EMPTY_ARRAY
}

class DrfSettingsReferenceProvider() : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> = PsiReference.EMPTY_ARRAY
}
