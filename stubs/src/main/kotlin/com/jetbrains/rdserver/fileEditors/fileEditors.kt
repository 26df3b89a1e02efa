// Stand-in for the host (file editors of the backend): called members only.
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project

/** Lets a plug-in say how a follower reaches the place a special editor shows. */
interface BackendFileEditorHandler {
  fun createFollowNavigatable(project: Project, editor: FileEditor): FileEditorNavigatable?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BackendFileEditorHandler> = ExtensionPointName("com.intellij.rdserver.fileEditorHandler")
  }
}

object BackendFileEditorHost {
  /** The client whose editor this is. */
  @JvmStatic
  fun getClientId(editor: FileEditor): ClientId = (editor as? com.intellij.openapi.fileEditor.TextEditor)?.clientId ?: ClientId.localId
}
