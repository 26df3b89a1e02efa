// Stand-in for the host (Jupyter plug-in, connections): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.ui

import com.intellij.openapi.project.Project
import standin.host.HostLog

/** Shows an execution failure to the person (the host log) and logs it. */
object JupyterErrorReporter {
  @JvmStatic
  fun displayAndLogError(project: Project, e: Throwable) {
    HostLog.event("error: ${e.message}")
  }
}
