// Stand-in for the host (Django plug-in): called members only.
package com.intellij.python.django.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.util.QualifiedName

object DjangoUtil {
  /** A `django` package (a folder with `__init__.py` and `core/management`) below [baseDir]. */
  @JvmStatic
  fun findDjango(baseDir: VirtualFile): VirtualFile? {
    var found: VirtualFile? = null
    VfsUtilCore.visitChildrenRecursively(baseDir, object : VirtualFileVisitor<Void>(VirtualFileVisitor.limit(8)) {
      override fun visitFileEx(file: VirtualFile): Result {
        if (found != null) return SKIP_CHILDREN
        if (file.isDirectory && file.name == "django" && file.findChild("__init__.py") != null &&
            file.findFileByRelativePath("core/management") != null) found = file
        return CONTINUE
      }
    })
    return found
  }

  /** The folder of the django package of the interpreter. */
  @JvmStatic
  fun getDjangoPath(sdk: Sdk?): String? {
    val python = sdk?.homePath ?: return null
    val process = runCatching { ProcessBuilder(python, "-c", "import django, os; print(os.path.dirname(django.__file__))").start() }.getOrNull()
      ?: return null
    val out = process.inputStream.bufferedReader().readText().trim()
    return out.takeIf { process.waitFor() == 0 && it.isNotEmpty() }
  }

  /** The package of the installed app with that label (the last part of its INSTALLED_APPS name). */
  @JvmStatic
  fun appLabelToQName(module: Module?, label: String): QualifiedName? =
    module?.let { installedApps(it) }?.firstOrNull { it.substringAfterLast('.') == label }?.let { QualifiedName.fromDottedString(it) }

  @JvmStatic
  fun getInstalledAppLabels(module: Module): Collection<String> = installedApps(module).map { it.substringAfterLast('.') }

  /** The app packages named in INSTALLED_APPS of the module's settings (an AppConfig path counts as its package). */
  private fun installedApps(module: Module): List<String> {
    val settings = com.jetbrains.django.codeInsight.DjangoSettingsPy.getSettingsFile(module) ?: return emptyList()
    val assignment = settings.children.filterIsInstance<com.jetbrains.python.psi.PyAssignmentStatement>()
      .lastOrNull { it.isAssignmentTo("INSTALLED_APPS") } ?: return emptyList()
    val names = (assignment.assignedValue as? com.jetbrains.python.psi.PySequenceExpression)?.elements.orEmpty()
      .mapNotNull { (it as? com.jetbrains.python.psi.PyStringLiteralExpression)?.stringValue }
    return names.map { name -> if (name.substringAfterLast('.').endsWith("Config")) name.substringBefore(".apps.") else name }
  }
}
