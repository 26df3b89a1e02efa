/*
 * Finds the apps submodule of a named app through the module's import context and returns the
 * qualified name of its first top-level class, or null.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.resolve.PyResolveImportUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getFullAppName(appName: String, module: Module): String? {
  val apps = withContext(Dispatchers.IO) {
    readAction {
      // For appName blog this builds the name blog.apps.
      val fullRef = QualifiedName.fromComponents(appName, "apps")
      val context = PyResolveImportUtil.fromModule(module)
      PyResolveImportUtil.resolveQualifiedName(fullRef, context)
    }
  }
  // Only the first resolve result is used, and it counts only if it is a Python file.
  val appsPy = apps.firstOrNull() as? PyFile
  return readAction {
    // Reading the PSI classes needs its own read action.
    appsPy?.topLevelClasses?.firstOrNull()?.qualifiedName
  }
}
