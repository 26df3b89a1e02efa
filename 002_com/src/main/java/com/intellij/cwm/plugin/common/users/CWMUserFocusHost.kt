package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.ui.BackendUserFocusHost

/** Where the user that the local user follows is: that user's editor and active tool window. */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  /** The lead's active tool window: the local one when the lead is this side's own user, else the one its session's focus is in. */
  val leadActiveToolWindowId: String?
    get() {
      val lead = UserManager.getInstance(project).lead.value ?: return null
      val session = ClientSessionsManager.getProjectSession(project, getClientId(lead)) ?: return null
      if (session.isLocal) return UserFocusManager.getInstance(project).getCurrentActiveToolWindowId()
      return (BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation)?.path?.firstOrNull()
    }

  fun isLeadEditor(editor: Editor): Boolean {
    val lead = UserManager.getInstance(project).lead.value ?: return false
    val leadEditor = ClientId.withClientId(getClientId(lead)) { FileEditorManager.getInstance(project).selectedEditor }
    return (leadEditor as? TextEditor)?.editor?.document == editor.document
  }

  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
