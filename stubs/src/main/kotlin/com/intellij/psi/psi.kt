// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

/** A parsed file: the stand-in only knows its virtual file. */
open class PsiFile(val virtualFile: VirtualFile) {
  val name: String get() = virtualFile.name
}
