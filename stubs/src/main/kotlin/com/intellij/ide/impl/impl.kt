// Stand-in for the host (IDE platform, project view): called members only. Selecting a file shows
// it in the host log.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ProjectViewSelectInTarget {
  @JvmStatic
  fun select(project: Project, toSelect: Any?, viewId: String, subviewId: String?, virtualFile: VirtualFile?, requestFocus: Boolean) =
    standin.host.HostLog.event("selected in $viewId: ${virtualFile?.path}")
}
