// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.modelApi

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModel
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyCallExpressionImpl
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyReferenceExpression

private fun PsiElement.isIn(app: DjangoUnnamedApplicationModel): Boolean =
  containingFile?.virtualFile?.path?.startsWith(app.root.virtualFile.path + "/") == true

class DjangoModelClass(val pyClass: PyClass) {
  fun isDefinedInApplication(app: DjangoUnnamedApplicationModel): Boolean = pyClass.isIn(app)
}

/**
 * An admin class; the models it registers are the arguments of its `@admin.register(...)`
 * decorator and the first argument of `admin.site.register(Model, ThisAdmin)` calls in its file.
 */
class DjangoAdminClass(val adminClass: PyClass) {
  val registeredModelReferences: List<PyReferenceExpression>
    get() {
      val calls = PsiTreeUtil.findChildrenOfType(adminClass.containingFile, PyCallExpression::class.java).filterIsInstance<PyCallExpressionImpl>()
      val decorator = calls.filter { it.parent === adminClass && it.calleeFullName?.endsWith("admin.register") == true }
        .flatMap { it.arguments.filterIsInstance<PyReferenceExpression>() }
      val siteCalls = calls.filter { it.calleeFullName?.endsWith("site.register") == true && (it.arguments.getOrNull(1) as? PyReferenceExpression)?.name == adminClass.name }
        .mapNotNull { it.arguments.firstOrNull() as? PyReferenceExpression }
      return decorator + siteCalls
    }

  fun isDefinedInApplication(app: DjangoUnnamedApplicationModel): Boolean = adminClass.isIn(app)
}
