// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

/** A run configuration of a project. */
open class RunConfiguration(val project: Project, val name: String)
