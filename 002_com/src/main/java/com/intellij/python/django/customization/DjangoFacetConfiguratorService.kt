/*
 * Detects a Django project inside a module and configures it. The base directory is scanned to a
 * depth of five for a manage.py that calls Django's execute-from-command-line shortcut. When one
 * is found, the module gets a Django facet and a Django server run configuration. The work runs on
 * the default dispatcher, scanning files under a read action and changing roots under a write
 * action. If manage.py sits below the base directory, its folder is also marked as a source root.
 */
package com.intellij.python.django.customization

import com.intellij.ide.projectView.actions.MarkRootActionBase
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.python.django.model.DjangoProjectCreatorAndConfigurator
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.intellij.python.django.run.DjangoServerRunConfigurationType
import com.jetbrains.python.run.PyRunConfigurationFactory
import com.jetbrains.python.run.PyRunConfigurationFactoryEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.jps.model.java.JavaSourceRootType

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class DjangoFacetConfiguratorService(private val project: Project, private val coroutineScope: CoroutineScope) {
  /**
   * Launches in the service's project coroutine scope, so the caller neither waits nor receives
   * the result.
   */
  fun detectDjangoFacetAsync(moduleToConfigureDjangoFacet: Module, baseDir: VirtualFile) {
    coroutineScope.launch {
      detectDjangoFacet(moduleToConfigureDjangoFacet, baseDir)
    }
  }

  suspend fun detectDjangoFacet(
    module: Module,
    baseDir: VirtualFile,
  ): Unit = withContext(Dispatchers.Default) {
    // An existing Django facet ends the call early, so repeated calls don't configure the module
    // twice.
    if (DjangoFacet.isPresent(module)) {
      return@withContext
    }

    // A synchronous recursive refresh lets the scan below see files written to disk just before
    // this call.
    baseDir.refresh(asynchronous = false, recursive = true)
    val djangoProjectCreatorAndConfigurator = module.project.getService(DjangoProjectCreatorAndConfigurator::class.java)

    val managePy = findManagePyRecursively(baseDir, MAX_DEPTH_FOR_SEARCHING_FOR_MANAGE_PY) ?: return@withContext
    // The folder holding manage.py becomes the Django project root. A file found beneath baseDir
    // always has a parent.
    val projectRoot = managePy.parent!!
    djangoProjectCreatorAndConfigurator.configureDjangoFacet(module, projectRoot)
    (PyRunConfigurationFactory.getInstance() as PyRunConfigurationFactoryEx).createRunConfiguration(module, DjangoServerRunConfigurationType.getInstance().getDjangoFactory())

    if (projectRoot != baseDir) {
      markAsSourceRoot(projectRoot, module)
    }
  }

  private suspend fun findManagePyRecursively(vFile: VirtualFile, maxDepth: Int): VirtualFile? {
    val detectedManagePy = mutableListOf<VirtualFile>()

    // The visitor returns CONTINUE even after a match, so it collects every candidate. The first
    // one in visit order wins.
    readAction {
      VfsUtilCore.visitChildrenRecursively(
        vFile, object : VirtualFileVisitor<Void>(limit(maxDepth)) {
        override fun visitFileEx(file: VirtualFile): Result {
          if (isManagePy(file)) {
            detectedManagePy.add(file)
          }
          return CONTINUE
        }
      })
    }

    return detectedManagePy.firstOrNull()
  }

  @RequiresReadLock
  private fun isManagePy(vFile: VirtualFile): Boolean {
    // The cheap name check comes first, so only files named manage.py are parsed into PSI.
    if (vFile.isDirectory || vFile.name != "manage.py") {
      return false
    }

    var found = false
    val psiFile = VirtualFileUtil.findPsiFile(vFile, project)
    psiFile?.accept(object : PyRecursiveElementVisitor() {
      override fun visitPyCallExpression(node: PyCallExpression) {
        // Once found is set, later calls are not checked, but the visitor still walks the rest of
        // the file.
        if (!found && NameResolverTools.isCalleeShortCut(node, DjangoFQNamesProvider.MANAGE_PY_EXECUTE_FROM_COMMAND_LINE)) {
          found = true
        }
      }
    })

    return found
  }

  private suspend fun markAsSourceRoot(vFile: VirtualFile, module: Module) {
    writeAction {
      val model = ModuleRootManager.getInstance(module).modifiableModel
      // If no content entry contains the folder, the model is disposed without a commit, and the
      // module roots stay unchanged.
      val entry = MarkRootActionBase.findContentEntry(model, vFile) ?: run {
        model.dispose()
        return@writeAction
      }
      entry.addSourceFolder(vFile, JavaSourceRootType.SOURCE)
      model.commit()
    }
  }

  companion object {
    /**
     * This value is passed to VirtualFileVisitor.limit to bound the manage.py search.
     */
    private const val MAX_DEPTH_FOR_SEARCHING_FOR_MANAGE_PY = 5
  }
}
