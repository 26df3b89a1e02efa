// Stand-in for the host (Jupyter plug-in, server run configurations): called members only.
package org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** A run configuration that starts a Jupyter server. */
open class JupyterServerRunConfiguration(project: Project, name: String) : RunConfiguration(project, name)
