// Stand-in for the host (JavaScript debugger): called members only.
package com.jetbrains.javascript.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url

/** Maps files to the URLs a debugged page or VM knows them by, and back (`com.jetbrains.javascript.debugger.fileUrlMapper`). */
abstract class FileUrlMapper {
  open fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): List<Url> = emptyList()
  open fun getNavigatable(url: Url, project: Project, requestor: Url?): Navigatable? = null
  abstract fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileUrlMapper> = ExtensionPointName("com.jetbrains.javascript.debugger.fileUrlMapper", FileUrlMapper::class.java)
  }
}
