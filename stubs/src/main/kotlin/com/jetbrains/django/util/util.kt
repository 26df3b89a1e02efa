// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

object DjangoCoreUtil {
  /** The folder of the Django project a file belongs to: the nearest one above it that holds `manage.py`. */
  @JvmStatic
  fun getProjectRoot(file: PsiFile): VirtualFile? =
    generateSequence(file.virtualFile?.parent) { it.parent }.firstOrNull { it.findChild("manage.py") != null }
}
