// Stand-in for the host (language server support of the IDE platform): called members only.
package com.intellij.lsp.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** How to start one language server for a project. */
abstract class LspServerDescriptor(val project: Project, val presentableName: String, vararg val roots: VirtualFile)

/** Decides, as files open, which language servers to start (`com.intellij.platform.lsp.serverSupportProvider`). */
interface LspServerSupportProvider {
  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerStarter)

  interface LspServerStarter {
    fun ensureServerStarted(descriptor: LspServerDescriptor)
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LspServerSupportProvider> = ExtensionPointName.create("com.intellij.platform.lsp.serverSupportProvider")
  }
}
