package com.intellij.python.django.ref

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import com.jetbrains.django.codeInsight.DjangoSettingsPy
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveUtil

/**
 * In the module's settings file, a dotted name such as 'blog.apps.BlogConfig' or 'mysite.urls'
 * refers to that package, module or class. The reference is soft: settings hold other strings too.
 */
class DjangoSettingsPyReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val literal = element as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return PsiReference.EMPTY_ARRAY
    if (!DOTTED_NAME.matches(literal.stringValue) || DjangoSettingsPy.getSettingsFile(module) != element.containingFile) {
      return PsiReference.EMPTY_ARRAY
    }
    return arrayOf(object : PsiReferenceBase<PyStringLiteralExpression>(literal) {
      override fun resolve(): PsiElement? = PyResolveUtil.resolveDottedName(literal.stringValue, module).firstOrNull()
      override fun isSoft(): Boolean = true
    })
  }

  companion object {
    private val DOTTED_NAME = Regex("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*")
  }
}
