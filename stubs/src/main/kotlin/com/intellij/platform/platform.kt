// Stand-in for the host (IDE platform, attaching a folder to the open project): called members
// only. The stand-in's project has one module, so the folder is attached as that module: the
// callback gets it.
package com.intellij.platform

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenedCallback
import java.nio.file.Path

/** A kind of project in the New Project dialog. */
interface DirectoryProjectGenerator<T> {
  fun getName(): String
  fun getLogo(): javax.swing.Icon?
}

object PlatformProjectOpenProcessor {
  @JvmStatic
  fun attachToProject(project: Project, projectDir: Path, callback: ProjectOpenedCallback?): Boolean {
    standin.host.HostLog.event("folder attached to ${project.name}: $projectDir")
    callback?.projectOpened(project, ModuleManager.getInstance(project).modules.first())
    return true
  }
}

suspend fun attachToProjectAsync(projectToClose: Project, projectDir: Path, callback: ProjectOpenedCallback?): Boolean =
  PlatformProjectOpenProcessor.attachToProject(projectToClose, projectDir, callback)

/** Configures a project opened on a folder (extension point `com.intellij.directoryProjectConfigurator`). */
interface DirectoryProjectConfigurator {
  fun configureProject(project: Project, baseDir: VirtualFile, moduleRef: Ref<Module?>, isProjectCreatedWithWizard: Boolean)
}
