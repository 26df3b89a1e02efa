package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

/** Where the user that the local user follows is: that user's editor and active tool window. */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  val leadActiveToolWindowId: String? = null

  fun isLeadEditor(editor: Editor): Boolean {
    val lead = UserManager.getInstance(project).lead.value ?: return false
    val leadEditor = ClientId.withClientId(getClientId(lead)) { FileEditorManager.getInstance(project).selectedEditor }
    return (leadEditor as? TextEditor)?.editor?.document == editor.document
  }

  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
