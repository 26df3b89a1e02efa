// Stand-in for the host (IDE platform, the index of file includes): called members only.
package com.intellij.psi.impl.include

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.util.Consumer
import com.intellij.util.indexing.FileContent

/** One file that a file includes, by the path written in it. */
class FileIncludeInfo(@JvmField val path: String) {
  companion object {
    @JvmField
    val EMPTY: Array<FileIncludeInfo> = emptyArray()
  }
}

/** Finds the includes of the files it accepts, and resolves them (`com.intellij.include.provider`). */
abstract class FileIncludeProvider {
  abstract fun getId(): String
  abstract fun acceptFile(file: VirtualFile): Boolean
  abstract fun registerFileTypesUsedForIndexing(fileTypeSink: Consumer<in FileType>)
  abstract fun getIncludeInfos(inputData: FileContent): Array<FileIncludeInfo>
  open fun resolveIncludedFile(info: FileIncludeInfo, context: PsiFile): PsiFileSystemItem? = null

  companion object {
    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<FileIncludeProvider> =
      com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.include.provider")
  }
}
