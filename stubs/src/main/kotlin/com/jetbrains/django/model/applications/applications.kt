// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.applications

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

object DjangoUnnamedApplicationModelUtil {
  /** The names on the way from [appRoot] down to [file], e.g. `["blog", "urls.py"]`; null when the file is not below it. */
  @JvmStatic
  fun evaluateRelativePathFromAppRoot(file: PsiFile, appRoot: VirtualFile): List<String>? {
    val path = file.virtualFile?.path ?: return null
    if (!path.startsWith(appRoot.path + "/")) return null
    return path.removePrefix(appRoot.path + "/").split('/')
  }
}
