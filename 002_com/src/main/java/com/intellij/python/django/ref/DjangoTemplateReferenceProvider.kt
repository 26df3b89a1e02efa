/*
 * Makes a string a template reference in three cases: it is a template_name keyword argument, it
 * is assigned to a template_name target, or it sits at the template position of render,
 * render_to_response, render_to_string or get_template. Resolving searches the module's template
 * folders first, then every folder named templates under its content roots, and returns the first
 * file found at that relative path.
 */
package com.intellij.python.django.ref

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiReferenceProvider
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.intellij.util.ProcessingContext
import com.jetbrains.python.psi.PyArgumentList
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PyTargetExpression

/**
 * A template name, e.g. `render(request, 'blog/post.html')` or `template_name = 'blog/post.html'`,
 * refers to the file of that path in the module's template folders or in a `templates` folder.
 */
class DjangoTemplateReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val literal = element as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
    return if (isTemplateName(literal)) arrayOf(TemplateReference(literal)) else PsiReference.EMPTY_ARRAY
  }

  private fun isTemplateName(literal: PyStringLiteralExpression): Boolean {
    val parent = literal.parent
    // This covers a keyword argument of any call, since the call's name is not checked here.
    if (parent is PyKeywordArgument) return parent.keyword == TEMPLATE_NAME
    if (parent is PyAssignmentStatement) return parent.targets.any { (it as? PyTargetExpression)?.name == TEMPLATE_NAME }
    val call = (parent as? PyArgumentList)?.parent as? PyCallExpression ?: return false
    // Matching is by short name only. render(request, 'x.html') takes index 1 among the positional
    // arguments, and get_template('x.html') takes index 0.
    val position = TEMPLATE_ARGUMENT[(call.callee as? PyReferenceExpression)?.name] ?: return false
    return call.arguments.filter { it !is PyKeywordArgument }.getOrNull(position) === literal
  }

  private class TemplateReference(literal: PyStringLiteralExpression) : PsiReferenceBase<PyStringLiteralExpression>(literal) {
    override fun resolve(): PsiElement? {
      val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return null
      // The service's template folders come first, so they win over templates folders found by the
      // walk below.
      val folders = TemplatesService.getInstance(module).templateFolders.toMutableList()
      // Every content root is walked in full on each resolve, with nothing skipped or cached.
      ModuleRootManager.getInstance(module).contentRoots.forEach { root ->
        VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Void>() {
          override fun visitFileEx(file: VirtualFile): Result {
            // A templates folder nested inside another one is added too, because the walk
            // continues into it.
            if (file.isDirectory && file.name == "templates") folders += file
            return CONTINUE
          }
        })
      }
      // 'blog/post.html' is looked up as a relative path under each folder in turn, and a
      // directory found at that path is passed over.
      val template = folders.firstNotNullOfOrNull { it.findFileByRelativePath(element.stringValue)?.takeIf { f -> !f.isDirectory } } ?: return null
      return element.manager.findFile(template)
    }
  }

  companion object {
    private const val TEMPLATE_NAME = "template_name"
    /** Functions that take a template name, with the position of that argument. */
    private val TEMPLATE_ARGUMENT = mapOf("render" to 1, "render_to_response" to 0, "render_to_string" to 0, "get_template" to 0)
  }
}
