// Stand-in for the host (IDE platform): called members only.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

interface RunConfiguration {
  val project: Project
  val name: String
}
