// Stand-in for the host (IDE platform, project opening): called members only.
package com.intellij.projectImport

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

fun interface ProjectOpenedCallback {
  fun projectOpened(project: Project, module: Module)
}
