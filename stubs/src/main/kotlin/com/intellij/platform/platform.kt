// Stand-in for the host (IDE platform): called members only.
package com.intellij.platform

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile

/** Configures a project opened on a folder (extension point `com.intellij.directoryProjectConfigurator`). */
interface DirectoryProjectConfigurator {
  fun configureProject(project: Project, baseDir: VirtualFile, moduleRef: Ref<Module?>, isProjectCreatedWithWizard: Boolean)
}
