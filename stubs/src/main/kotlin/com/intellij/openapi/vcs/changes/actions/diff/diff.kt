// Stand-in for the host (IDE platform, VCS): called members only.
package com.intellij.openapi.vcs.changes.actions.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import standin.host.HostLog

object ShowDiffAction {
  /** Opens the diff of [changes]; here the host only tells of it. */
  @JvmStatic
  fun showDiffForChange(project: Project, changes: List<Change>) {
    HostLog.event("diff shown: ${changes.joinToString { (it.after ?: it.before)?.path.orEmpty() }}")
  }
}
