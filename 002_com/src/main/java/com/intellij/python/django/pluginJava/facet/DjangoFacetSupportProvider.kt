/*
 * Sets up a Django facet on a Python module and starts generating the Django project for it. The
 * wizard first stores a settings holder through setSettingsHolder, and onFacetCreated then reads
 * the SDK, templates folder and template language from it. Project generation runs off the calling
 * thread and waits until the project is initialized. Template folder and language are applied to
 * the module's template service straight away. A Django server run configuration is also created
 * once the project is initialized.
 */
package com.intellij.python.django.pluginJava.facet

import com.intellij.execution.ExecutionException
import com.intellij.facet.ui.FacetBasedFrameworkSupportProvider
import com.intellij.ide.util.frameworkSupport.FrameworkSupportConfigurableBase
import com.intellij.ide.util.frameworkSupport.FrameworkSupportModel
import com.intellij.ide.util.frameworkSupport.FrameworkVersion
import com.intellij.jinja.template.DjangoTemplateLanguage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.intellij.python.django.model.DjangoProjectCreatorAndConfigurator
import com.intellij.python.django.pluginJava.util.ModuleUtil
import com.intellij.python.django.run.DjangoServerRunConfigurationType
import com.intellij.python.django.util.DjangoUtil
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.django.facet.DjangoFacetType
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.python.PythonModuleTypeBase
import com.jetbrains.python.run.PyRunConfigurationFactory
import com.jetbrains.python.run.PyRunConfigurationFactoryEx
import com.jetbrains.python.sdk.PythonSdkType

class DjangoFacetSupportProvider :
  FacetBasedFrameworkSupportProvider<DjangoFacet>(DjangoFacetType.getInstance()) {
  /**
   * Must be set through setSettingsHolder before onFacetCreated sees a Python SDK, because that
   * path dereferences it with !! and throws a NullPointerException when it is null.
   */
  private var mySettingsHolder: DjangoWizardSettingsHolder? = null
  /**
   * Left empty on purpose, since all facet configuration is done in onFacetCreated.
   */
  override fun setupConfiguration(facet: DjangoFacet?, rootModel: ModifiableRootModel?, version: FrameworkVersion?) {
    //do nothing
  }

  /**
   * The provider is offered only when the module type equals the Python module type instance.
   */
  override fun isEnabledForModuleType(moduleType: ModuleType<*>) = moduleType == PythonModuleTypeBase.getInstance()

  override fun createConfigurable(model: FrameworkSupportModel): FrameworkSupportConfigurableBase {
    // Passes this provider to the editor along with the wizard model.
    return CreateProjectSettingsEditor(this, model)
  }

  override fun onFacetCreated(facet: DjangoFacet, rootModel: ModifiableRootModel, version: FrameworkVersion?) {
    super.onFacetCreated(facet, rootModel, version)
    val sdk = rootModel.sdk
    // A missing SDK or any non-Python SDK skips all setup and only shows the info message below.
    if (sdk != null && sdk.sdkType is PythonSdkType) {
      val settingsHolder = mySettingsHolder!!
      settingsHolder.setSdk(sdk)
      // The templates folder name is read here, on the calling thread, before the background task
      // is started.
      val templatesFolderPath = mySettingsHolder!!.templatesFolder
      val contentRoot = getContentRoot(rootModel)

      val module = facet.module
      // Project creation is handed to a pooled thread, so the template settings below may be
      // applied before any project files exist.
      ApplicationManager.getApplication().executeOnPooledThread {
        createDjangoProject(sdk, contentRoot, module, mySettingsHolder!!)
      }
      // code to set templates dir
      val templateService = TemplatesService.getInstance(module)
      // A null or blank folder name leaves the template folders unchanged; otherwise findChild
      // looks only for a direct child of the content root with that name, so "templates" matches
      // contentRoot/templates.
      if (!templatesFolderPath.isNullOrBlank()) {
        val templatesFolder = contentRoot.findChild(templatesFolderPath)
        if (templatesFolder != null) {
          templateService.setTemplateFolders(arrayOf(templatesFolder))
        }
      }

      // Falls back to the Django template language when the wizard did not choose one.
      val language = mySettingsHolder!!.templateLanguage ?: DjangoTemplateLanguage.INSTANCE
      templateService.templateLanguage = language

      // Deferred until the project is initialized, then creates a Django server run configuration
      // for this module through the extended factory.
      StartupManager.getInstance(rootModel.project).runWhenProjectIsInitialized {
        (PyRunConfigurationFactory.getInstance() as PyRunConfigurationFactoryEx).createRunConfiguration(module,
                                                                                                        DjangoServerRunConfigurationType.getInstance()
                                                                                                          .djangoFactory)
      }
    }
    else {
      // Reached when the root model has no SDK or a non-Python one; no facet setup or project
      // creation happens.
      Messages.showInfoMessage(DjangoBundle.message("need-python-sdk"), DjangoBundle.message("project-create-error"))
    }
  }

  fun setSettingsHolder(settingsHolder: DjangoWizardSettingsHolder?) {
    mySettingsHolder = settingsHolder
  }

  companion object {
    private val LOG = Logger.getInstance(DjangoFacetSupportProvider::class.java)

    /**
     * Uses the module's first content root as the base for both the generated project and the
     * template folder lookup.
     */
    private fun getContentRoot(modifiableRootModel: ModifiableRootModel): VirtualFile {
      return ModuleUtil.getFirstContentRoot(modifiableRootModel)
    }
    /**
     * A non-null custom folder wins as given, even an empty one: getDjangoPath(sdk, "/opt/django")
     * returns "/opt/django", and only null falls back to the path found from the SDK.
     */
    @JvmStatic
    fun getDjangoPath(sdk: Sdk?, customSdkFolder: String?): String? {
      return if (customSdkFolder != null) customSdkFolder else DjangoUtil.getDjangoPath(sdk)
    }

    /**
     * Runs on the pooled thread, but the real work is deferred again until the project has been
     * initialized.
     */
    private fun createDjangoProject(
      sdk: Sdk,
      contentRoot: VirtualFile,
      module: Module,
      settingsHolder: DjangoWizardSettingsHolder
    ) {
      val project = module.project

      StartupManager.getInstance(project).runWhenProjectIsInitialized {
        // Runs the creator under a modal progress dialog that cannot be cancelled (the false
        // argument).
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
          {
            try {
              project.getService(DjangoProjectCreatorAndConfigurator::class.java)
                .createProjectAsync(contentRoot, sdk, settingsHolder, module, null)
            }
            catch (e: ExecutionException) {
              LOG.error("Error creating Django Facet", e)
            }
          }, DjangoBundle.message("django.creating.django.facet"), false, project)
      }
    }
  }
}
