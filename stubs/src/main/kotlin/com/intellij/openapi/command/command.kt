// Stand-in for the host (IDE platform): called members only. A command is one undoable step; the
// stand-in keeps no undo history and runs it at once, under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.ThrowableRunnable
import standin.host.HostLog

class WriteCommandAction private constructor() {
  class Builder internal constructor() {
    fun withName(name: String?): Builder = this
    fun <E : Throwable> run(runnable: ThrowableRunnable<E>) = ApplicationManager.getApplication().runWriteAction(Runnable { runnable.run() })
  }

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project?): Builder = Builder()

    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile?) {
      ApplicationManager.getApplication().runWriteAction(runnable)
      HostLog.event("command: $commandName")
    }
  }
}
