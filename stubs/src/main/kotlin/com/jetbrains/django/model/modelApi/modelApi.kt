// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.modelApi

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.QualifiedName
import com.jetbrains.django.codeInsight.DjangoSettingsPy
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModel
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.impl.PyCallExpressionImpl
import com.jetbrains.python.psi.impl.fullName
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveImportUtil
import com.jetbrains.python.psi.types.TypeEvalContext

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
      val decorator = adminClass.decoratorList?.decorators.orEmpty().filter { fullName(it.callee)?.endsWith("admin.register") == true }
        .flatMap { it.arguments.filterIsInstance<PyReferenceExpression>() }
      // Only a bare model name as the first argument counts, so `admin.site.register([A, B],
      // ThisAdmin)`, which Django accepts, registers no model here.
      val siteCalls = calls.filter { it.calleeFullName?.endsWith("site.register") == true && (it.arguments.getOrNull(1) as? PyReferenceExpression)?.name == adminClass.name }
        .mapNotNull { it.arguments.firstOrNull() as? PyReferenceExpression }
      return decorator + siteCalls
    }

  fun isDefinedInApplication(app: DjangoUnnamedApplicationModel): Boolean = adminClass.isIn(app)
}

/** A named URL pattern: `path(..., name='x')` in a urls.py of the module. */
class DjangoUrlModel(val urlNameExpression: PyExpression, val urlNames: List<String>) {
  companion object {
    private val URL_FUNCTIONS = setOf("path", "re_path", "url")

    @JvmStatic
    fun getUrlByName(module: Module, name: String): DjangoUrlModel? = getAllUrls(module, null).firstOrNull { name in it.urlNames }

    @JvmStatic
    fun getAllUrls(module: Module, context: TypeEvalContext?): List<DjangoUrlModel> {
      val files = mutableListOf<VirtualFile>()
      ModuleRootManager.getInstance(module).contentRoots.forEach { root ->
        VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Void>() {
          override fun visitFileEx(file: VirtualFile): Result {
            if (file.name == "urls.py") files += file
            return if (file.isDirectory && file.name.startsWith(".")) SKIP_CHILDREN else CONTINUE
          }
        })
      }
      // Calls are matched by their callee's text, and only a string literal passed as `name=`
      // counts. Django's path() also takes the name as its fourth positional argument, and such
      // URLs are not found here.
      return files.mapNotNull { PsiManager.getInstance(module.project).findFile(it) }.flatMap { file ->
        PsiTreeUtil.findChildrenOfType(file, PyCallExpression::class.java).filter { it.isCalleeText(*URL_FUNCTIONS.toTypedArray()) }
          .mapNotNull { call -> call.arguments.filterIsInstance<PyKeywordArgument>().firstOrNull { it.keyword == "name" }?.valueExpression as? PyStringLiteralExpression }
          .map { DjangoUrlModel(it, listOf(it.stringValue)) }
      }
    }
  }
}

class DjangoModelApiResult<T>(val successOrNull: T?)

/** What a module's Django settings say; read from the settings file of its Django facet. */
class DjangoModelApi private constructor(val module: Module, val settingsFile: PyFile) {
  /** The file that `ROOT_URLCONF` names. */
  val urlConfFile: PyFile?
    get() {
      val name = settingsFile.topLevelAttributes.firstOrNull { it.name == "ROOT_URLCONF" }?.findAssignedValue() as? PyStringLiteralExpression ?: return null
      return PyResolveImportUtil.resolveQualifiedName(QualifiedName.fromDottedString(name.stringValue), PyResolveImportUtil.fromModule(module))
        .firstOrNull() as? PyFile
    }

  companion object {
    @JvmStatic
    fun create(module: Module): DjangoModelApiResult<DjangoModelApi> {
      val settings = DjangoSettingsPy.getSettingsFile(module) ?: return DjangoModelApiResult(null)
      return DjangoModelApiResult(DjangoModelApi(module, settings))
    }
  }
}
