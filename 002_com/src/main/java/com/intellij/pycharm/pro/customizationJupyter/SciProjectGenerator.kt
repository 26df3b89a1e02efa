/*
 * Creates the starter layout of a scientific project. Inside one write action it makes a models
 * folder, empty README and requirements files and the validated data folder, then excludes the
 * models folder from the module's content root. Afterwards it adds notebook and script files from
 * templates, as requested.
 */
package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.ide.projectView.actions.MarkRootActionBase
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.newProject.fileTemplates.SciFileTemplates

private const val REQUIREMENTS_TXT: String = "requirements.txt"

private const val README: String = "README.md"

suspend fun generateSciFiles(
  module: Module,
  createWelcomeScript: Boolean,
  createNotebook: Boolean,
  dataFolderName: FolderName,
  baseDir: VirtualFile,
  requestor: Any? = null
) {
  val logger: Logger = logger<PyJupyterProjectGenerator>()
  writeAction {
    val dataFolder = VfsUtil.createDirectoryIfMissing(baseDir, "models")
    baseDir.createChildData(requestor, README)
    baseDir.createChildData(requestor, REQUIREMENTS_TXT)
    // An invalid name is logged and only that folder is skipped; the rest still runs.
    dataFolderName.validName
      .getOrLogException(logger)
      ?.let {
        VfsUtil.createDirectoryIfMissing(baseDir, it)
        Unit
      }
    val model: ModifiableRootModel = ModuleRootManager.getInstance(module).modifiableModel
    // Null when the folder lies outside every content root, which leaves nothing excluded; the
    // commit is still needed to apply the model.
    val entry = MarkRootActionBase.findContentEntry(model, dataFolder)
    entry?.addExcludeFolder(dataFolder)
    model.commit()
  }
  buildSet {
    if (createNotebook)
      add(SciFileTemplates.PYCHARM_NOTEBOOK_TEMPLATE)
    if (createWelcomeScript)
      add(SciFileTemplates.SCI_PYTHON_FILE_TEMPLATE)
  }.forEach { it.createFileByTemplate(baseDir, module) }
}
