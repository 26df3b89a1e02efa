// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import standin.host.HostLog

/** Runs document and PSI edits as one undoable command, under the write lock. */
class WriteCommandAction private constructor(private val project: Project?) {
  fun <E : Throwable> run(action: () -> Unit) = ApplicationManager.getApplication().runWriteAction { action() }

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project?): WriteCommandAction = WriteCommandAction(project)

    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile?) {
      ApplicationManager.getApplication().runWriteAction(runnable)
      HostLog.event("command: $commandName")
    }
  }
}
