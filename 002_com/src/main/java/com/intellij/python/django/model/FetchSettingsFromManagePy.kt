/*
 * Locates the Django settings file by reading manage.py. The root is refreshed and manage.py
 * looked up on the IO dispatcher, then inside a read action its PSI tree is walked for setdefault
 * calls. A call whose key evaluates to the string DJANGO_SETTINGS_MODULE has its value turned from
 * a dotted module name into a relative .py path, which the configurator resolves across the
 * module's source roots. Returns null when manage.py, its PSI file or a matching call is missing.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.PythonFunctionParameters
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.impl.PyEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchSettingsFromManagePy(projectRoot: VirtualFile, module: Module, configurator: DjangoProjectCreatorAndConfigurator): VirtualFile? {
  val managePySetDefault = withContext(Dispatchers.IO) {
    // Non-recursive refresh so a manage.py just written to disk is found by findChild.
    projectRoot.refresh(false, false)
    projectRoot.findChild("manage.py")
  }

  if (managePySetDefault == null) return null

  return readAction {
    val result = Ref<VirtualFile>()
    val managePy = PsiManager.getInstance(module.project).findFile(managePySetDefault) ?: return@readAction null
    managePy.accept(object : PyRecursiveElementVisitor() {
      override fun visitPyCallExpression(node: PyCallExpression) {
        if (node.isCalleeText("setdefault")) {
          val key = node.getArgument(PythonFunctionParameters.ENV_SET_DEFAULT_KEY, PyExpression::class.java)
          val value = node.getArgument(PythonFunctionParameters.ENV_SET_DEFAULT_FAILOBJ, PyExpression::class.java)
          // Calls whose key or value argument is absent, or doesn't evaluate to a string, are
          // skipped, but their children are still visited.
          if (key == null || value == null) {
            super.visitPyCallExpression(node)
            return
          }
          val settings = PyEvaluator.evaluate(key, String::class.java)
          val pathString = PyEvaluator.evaluate(value, String::class.java)
          if (settings == null || pathString == null) {
            super.visitPyCallExpression(node)
            return
          }
          if (settings == "DJANGO_SETTINGS_MODULE") {
            // For example "mysite.settings" becomes "mysite/settings.py".
            val relativePath = "%s.py".format(StringUtil.replace(pathString, ".", "/"))
            // Each later match overwrites result, so the last matching call in visit order decides
            // the returned file.
            result.set(with(configurator) { module.findFileInAllSourceRoots(relativePath) })
          }
        }
        super.visitPyCallExpression(node)
      }
    })
    result.get()
  }
}
