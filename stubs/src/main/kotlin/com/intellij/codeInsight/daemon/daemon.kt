// Stand-in for the host (IDE platform, highlighting): called members only.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import standin.host.HostLog
import java.util.concurrent.CopyOnWriteArrayList

/** Highlights open files; a restart highlights a file again from scratch. */
class DaemonCodeAnalyzer private constructor() {
  /** The files restarted, in order. */
  val restarted: MutableList<PsiFile> = CopyOnWriteArrayList()

  fun restart(file: PsiFile) {
    restarted += file
    HostLog.event("highlighting restarted: ${file.virtualFile?.name}")
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<DaemonCodeAnalyzer>("DaemonCodeAnalyzer")

    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer =
      synchronized(project) { project.getUserData(KEY) ?: DaemonCodeAnalyzer().also { project.putUserData(KEY, it) } }
  }
}
