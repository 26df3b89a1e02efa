// Stand-in for the host (Jupyter plug-in, introspection): called members only.
package org.jetbrains.plugins.notebooks.jupyter.variables.introspect

import com.intellij.openapi.project.Project
import standin.host.HostLog

/** Shows the kernel's introspection text (an object's help) in the Jupyter tool window; here the host log. */
class JupyterIntrospectionManager {
  fun updateIntrospectionInfo(project: Project, text: String) = HostLog.event("introspection (${project.name}): $text")
}
