// Stand-in for the host (IDE platform, attaching a folder to the open project): called members
// only. The callback gets the module of the folder: the one whose content root it is, else a new
// module named as the folder (with a number when a module has that name), with the folder as its content root.
package com.intellij.platform

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.LocalFileSystem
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
    val folder = LocalFileSystem.getInstance().findFileByPath(projectDir.toString()) ?: return false
    standin.host.HostLog.event("folder attached to ${project.name}: $projectDir")
    val modules = ModuleManager.getInstance(project)
    val names = modules.modules.map { it.name }.toSet()
    val module = modules.modules.firstOrNull { folder.path in it.contentRoots }
      ?: modules.newModule((sequenceOf(folder.name) + generateSequence(1) { it + 1 }.map { "${folder.name}$it" }).first { it !in names }, folder)
    callback?.projectOpened(project, module)
    return true
  }
}

suspend fun attachToProjectAsync(projectToClose: Project, projectDir: Path, callback: ProjectOpenedCallback?): Boolean =
  PlatformProjectOpenProcessor.attachToProject(projectToClose, projectDir, callback)

/** Configures a project opened on a folder (extension point `com.intellij.directoryProjectConfigurator`). */
interface DirectoryProjectConfigurator {
  fun configureProject(project: Project, baseDir: VirtualFile, moduleRef: Ref<Module?>, isProjectCreatedWithWizard: Boolean)
}
