/*
 * Makes the string that names a model in ForeignKey, OneToOneField or ManyToManyField a reference,
 * and resolves it on demand to a class. 'self' gives the enclosing class, a bare name gives a
 * top-level class of the same file, and 'app.Name' gives Name in the app's models module.
 */
package com.intellij.python.django.ref

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.django.util.DjangoUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.python.psi.PyArgumentList
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveUtil

/**
 * The model of a relation field given by name: `ForeignKey('Post')`, `ForeignKey('blog.Post')`
 * (app label and model) or `ForeignKey('self')`.
 */
class DjangoRelationsReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val literal = element as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
    val call = (literal.parent as? PyArgumentList)?.parent as? PyCallExpression ?: return PsiReference.EMPTY_ARRAY
    // Only the callee's last name is compared, so both ForeignKey(...) and models.ForeignKey(...)
    // pass. The literal must also be the first positional argument.
    if ((call.callee as? PyReferenceExpression)?.name !in RELATION_FIELDS ||
        call.arguments.firstOrNull { it !is PyKeywordArgument } !== literal) return PsiReference.EMPTY_ARRAY
    return arrayOf(object : PsiReferenceBase<PyStringLiteralExpression>(literal) {
      // Resolution runs each time resolve is called, not when the reference is made.
      override fun resolve(): PsiElement? = resolveModel(literal)
    })
  }

  private fun resolveModel(literal: PyStringLiteralExpression): PyClass? {
    val name = literal.stringValue
    if (name == "self") return PsiTreeUtil.getParentOfType(literal, PyClass::class.java)
    if ('.' !in name) return (literal.containingFile as? PyFile)?.findTopLevelClass(name)
    val module = ModuleUtilCore.findModuleForPsiElement(literal) ?: return null
    // For 'blog.Post', the part before the first dot, 'blog', is mapped to its package name. If
    // the label is unknown, nothing resolves.
    val app = DjangoUtil.appLabelToQName(module, name.substringBefore('.')) ?: return null
    // Everything after the first dot is the model, so 'blog.Post' looks up <app>.models.Post and
    // 'a.b.C' looks up <app>.models.b.C. The first class found is returned.
    return PyResolveUtil.resolveDottedName("$app.models.${name.substringAfter('.')}", module).filterIsInstance<PyClass>().firstOrNull()
  }

  companion object {
    private val RELATION_FIELDS = setOf("ForeignKey", "OneToOneField", "ManyToManyField")
  }
}
