/*
 * Finishes a new Django project by editing its settings and urls files and then configuring the
 * facet and templates. The settings file is refreshed from disk and loaded as a document. Its app
 * list and admin choice are changed in a write action, and the document is then handled on the
 * EDT. When the admin is disabled, admin routes in urls.py are commented out. Facet configuration
 * always runs, template configuration only runs when a settings file exists, and a final EDT block
 * always closes the sequence.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.jetbrains.python.newProject.collector.PythonNewProjectWizardCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigureSettingsAndFacetBlock(
  private val settingsHolder: DjangoWizardSettingsHolder,
  private val module: Module,
  private val configurator: DjangoProjectCreatorAndConfigurator,
  private val projectRoot: VirtualFile,
  private val contentRoot: VirtualFile,
  private val appName: String?,
) {
  suspend fun run() {
    val adminEnabled = settingsHolder.isEnableAdmin
    val project: Project = module.project
    val fileDocumentManager = FileDocumentManager.getInstance()
    val settings = configurator.findSettings(projectRoot, contentRoot, project)
    PythonNewProjectWizardCollector.logDjangoAdminSelected(settingsHolder.isEnableAdmin)
    if (settings != null) {
      // A synchronous, recursive refresh lets the document that is loaded next match what is on
      // disk now.
      settings.refresh(false, true)
      val document = configurator.getDocumentInBackgroundThread(fileDocumentManager, settings)
      if (document != null) {
        // When appName is null the set stays empty, and the write action still runs to apply the
        // admin choice.
        val applicationNames: MutableSet<String> = HashSet()
        if (appName != null) {
          val fullAppName = configurator.getFullAppName(appName, module)
          // For example, with appName "polls", the name from getFullAppName is added if there is
          // one, and plain "polls" otherwise.
          applicationNames.add(fullAppName ?: appName)
        }
        writeAction(ConfigureSettingsWriteAction(project, adminEnabled, configurator, document, applicationNames))
        withContext(Dispatchers.EDT) { ConfigureSettingsEdtBlock(fileDocumentManager, document).run() }
      }
    }
    // Without the admin, its URLs are commented out in urls.py
    if (!adminEnabled) {
      // urls.py is searched for next to the settings file, or in the project root when no settings
      // file was found.
      val root = if (settings != null) settings.parent else projectRoot
      val children = root.findChild("urls.py")
      if (children != null) {
        children.refresh(false, false)
        val document = configurator.getDocumentInBackgroundThread(fileDocumentManager, children)
        if (document != null) {
          configurator.commentAdminUrls(document, project)
          withContext(Dispatchers.EDT) { ConfigureSettingsUrlsEdtBlock(fileDocumentManager, document).run() }
        }
      }
    }
    configurator.configureDjangoFacet(module, projectRoot, contentRoot)
    if (settings != null) {
      // Template configuration needs the settings file, so it is skipped when none was found.
      configurator.configureTemplates(module, projectRoot, settingsHolder, settings)
    }
    withContext(Dispatchers.EDT) {
      ConfigureSettingsFinalEdtBlock(fileDocumentManager).run()
    }
  }
}
