package com.intellij.python.django.ref

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyReferenceExpression

object DjangoViewPsiUtils {
  /**
   * The view that a URL pattern names at [offset]: the reference there (`views.detail`), or for
   * `PostView.as_view()` the class it is called on.
   */
  fun extractViewReferenceByOffset(file: PyFile, offset: Int): PyReferenceExpression? {
    var element: PsiElement? = file.findElementAt(offset)
    while (element != null && element.parent !is PyFile && element.parent?.textOffset == offset) {
      element = element.parent
    }
    return when (element) {
      is PyCallExpression -> (element.callee as? PyReferenceExpression)?.qualifier as? PyReferenceExpression
      is PyReferenceExpression -> element
      else -> null
    }
  }
}
