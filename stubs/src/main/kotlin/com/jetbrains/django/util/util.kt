// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PySequenceExpression

object VirtualFileUtil {
  /** The path of [file] below [root] ("" for the root itself), or null when it is not below it. */
  @JvmStatic
  fun getRelativePath(root: VirtualFile?, file: VirtualFile?): String? {
    if (root == null || file == null) return null
    if (root == file) return ""
    return file.path.takeIf { it.startsWith(root.path.trimEnd('/') + "/") }?.removePrefix(root.path.trimEnd('/') + "/")
  }
}

object DjangoPsiUtil {
  /** Whether [element] lies in a list or tuple that is assigned to [name]. */
  @JvmStatic
  fun isElementOfListOrTupleAssignedTo(element: PsiElement, name: String): Boolean {
    var e: PsiElement? = element.parent
    while (e != null) {
      if (e is PySequenceExpression && (e.parent as? PyAssignmentStatement)?.isAssignmentTo(name) == true) return true
      e = e.parent
    }
    return false
  }
}

object DjangoCoreUtil {
  /** The folder of the Django project a file belongs to: the nearest one above it that holds `manage.py`. */
  @JvmStatic
  fun getProjectRoot(file: PsiFile): VirtualFile? =
    generateSequence(file.virtualFile?.parent) { it.parent }.firstOrNull { it.findChild("manage.py") != null }
}
