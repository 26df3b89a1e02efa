// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.codeInsight

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.psi.PyFile

object DjangoSettingsPy {
  /** The settings file named by the module's Django facet: relative to its project root, or absolute. */
  @JvmStatic
  fun getSettingsFile(module: Module): PyFile? {
    val configuration = DjangoFacet.getInstance(module)?.configuration ?: return null
    val path = configuration.settingsFilePath ?: return null
    val file = if (path.startsWith("/")) LocalFileSystem.getInstance().findFileByPath(path)
               else configuration.projectRootPath?.let { LocalFileSystem.getInstance().findFileByPath("$it/$path") }
    return file?.let { PsiManager.getInstance(module.project).findFile(it) } as? PyFile
  }
}
