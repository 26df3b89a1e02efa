/*
 * Drives the Django option of the new-project wizard: it builds a settings panel, copies the
 * panel's state into a settings holder, checks names, and after project creation installs the
 * framework and a template engine before creating the Django project. The wizard panel field is
 * shared state set by getSettingsPanel; locationChanged and getProjectSettings dereference it with
 * !!, so getSettingsPanel must run first, while validate and warningValidation cope with its
 * absence. Creation is handed to a project service, and a Django server run configuration is made
 * once the project is initialized. For remote SDKs the run configuration's host is resolved on a
 * pooled thread, and settings.py and urls.py are then opened in the editor.
 */
package com.intellij.python.django.customization

import com.intellij.execution.ExecutionException
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.facet.ui.FacetEditorValidator
import com.intellij.facet.ui.FacetValidatorsManager
import com.intellij.facet.ui.ValidationResult
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiManager
import com.intellij.python.django.facet.DjangoProjectCreateWizardPanel
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.intellij.python.django.model.DjangoProjectCreatorAndConfigurator
import com.intellij.python.django.run.DjangoServerRunConfiguration
import com.intellij.python.django.run.DjangoServerRunConfigurationType
import com.intellij.python.templateLanguages.PyTemplatesUtil
import com.intellij.remote.CredentialsType
import com.jetbrains.django.DjangoIcons
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.python.PyPsiPackageUtil
import com.jetbrains.python.PythonStringUtil
import com.jetbrains.python.newProject.PyFrameworkProjectGenerator
import com.jetbrains.python.newProject.PythonProjectGenerator
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.remote.PyProjectSynchronizer
import com.jetbrains.python.remote.PyRemoteSdkAdditionalData
import com.jetbrains.python.remote.PySyncDirection
import com.jetbrains.python.run.PyRunConfigurationFactory
import com.jetbrains.python.run.PyRunConfigurationFactoryEx
import com.jetbrains.python.sdk.PythonSdkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.function.Consumer
import javax.swing.Icon
import javax.swing.JComponent

class DjangoProjectGenerator : PythonProjectGenerator<DjangoWizardSettingsHolder?>(true),
                               PyFrameworkProjectGenerator<DjangoWizardSettingsHolder?> {
  /**
   * Null until getSettingsPanel assigns it; each call of that method replaces it.
   */
  private var myWizardPanel: DjangoProjectCreateWizardPanel? = null

  override fun getName(): @Nls(capitalization = Nls.Capitalization.Title) String {
    return DjangoBundle.message("django")
  }

  override fun getFrameworkTitle(): @Nls(capitalization = Nls.Capitalization.Title) String {
    return "Django"
  }

  override fun isFrameworkInstalled(sdk: Sdk): Boolean {
    // Refreshes the SDK's package list modally and reports true only when a package named "django"
    // is in it.
    return PyPsiPackageUtil.findPackage(PyPackageUtil.refreshAndGetPackagesModally(sdk), "django") != null
  }

  override fun locationChanged(newLocation: String) {
    super.locationChanged(newLocation)
    // Keeps the panel's project name in step with the chosen location; throws if no panel has been
    // built yet.
    myWizardPanel!!.setProjectName(newLocation)
  }

  override fun supportsPython3(): Boolean {
    return true
  }

  override fun getLogo(): Icon? {
    return DjangoIcons.Django
  }

  @Throws(ProcessCanceledException::class)
  override fun getSettingsPanel(baseDir: @NonNls File?): JComponent? {
    myWizardPanel = DjangoProjectCreateWizardPanel(myErrorCallback)
    // baseDir must be non-null, and its last path element seeds the project name.
    myWizardPanel!!.projectName = baseDir!!.name
    // This manager rejects any registration; its validate only calls fireStateChanged, so the
    // wizard re-checks its state whenever the panel validates.
    myWizardPanel!!.registerValidators(object : FacetValidatorsManager {
      override fun registerValidator(validator: FacetEditorValidator, vararg componentsToWatch: JComponent) {
        throw UnsupportedOperationException()
      }

      override fun validate() {
        fireStateChanged()
      }
    })
    return myWizardPanel
  }

  override fun getProjectSettings(): DjangoWizardSettingsHolder {
    // A fresh holder per call, filled from whatever the newest panel currently holds.
    val settingsHolder = DjangoWizardSettingsHolder()
    myWizardPanel!!.saveSettings(settingsHolder)
    return settingsHolder
  }

  override fun configureProject(project: Project,
                                baseDir: VirtualFile,
                                settings: DjangoWizardSettingsHolder,
                                module: Module,
                                synchronizer: PyProjectSynchronizer?) {
    // Falls back to the module's Python SDK when the wizard chose none; if both are null the block
    // below returns without configuring anything.
    val sdk = settings.sdk ?: PythonSdkUtil.findPythonSdk(module)

    installFrameworkIfNeeded(project, "Django", "django", sdk, settings.installFramework()) {
      if (sdk == null) return@installFrameworkIfNeeded

      // "django-" is the same prefix warningValidation passes when checking the template language.
      PyTemplatesUtil.installTemplateEngine(settings, sdk, project, "django-")

      try {
        doConfigureProject(project, baseDir, settings, module, synchronizer, sdk)
      }
      catch (e: ExecutionException) {
        Logger.getInstance(DjangoProjectGenerator::class.java).warn("Can't create Django", e)
        Messages.showErrorDialog(project, DjangoBundle.message("django.error.creating.django.application.0", e.message),
                                 DjangoBundle.message("django.create.django.application"))
      }
    }
  }

  override fun validate(baseDirPath: String): ValidationResult {
    // The last path segment becomes the project name, so "/work/mysite" gives "mysite".
    val projectName = PythonStringUtil.getLastSuffix(baseDirPath, File.separatorChar.toString())
    var result = DjangoProjectCreateWizardPanel.validateProjectName(projectName)
    // The panel's own Django name check runs only after the generic name check passes and a panel
    // exists.
    if (result.isOk && myWizardPanel != null) {
      result = myWizardPanel!!.validateDjangoNames(projectName)
    }
    return result
  }

  override fun warningValidation(sdk: Sdk?): ValidationResult {
    // With no panel there is nothing to check; otherwise a template-language warning wins, and the
    // base class check runs only when checkInstalled returns null.
    return if (myWizardPanel == null) ValidationResult.OK
    else PyTemplatesUtil.checkInstalled(sdk, myWizardPanel!!.templatesPanel.templateLanguage, "django-")
         ?: super<PythonProjectGenerator>.warningValidation(sdk)
  }

  override val newProjectPrefix: String
    get() = "djangoProject"

  companion object {
    private const val VAGRANT_CREDENTIALS_TYPE_NAME = "Vagrant"

    @Throws(ExecutionException::class)
    private fun doConfigureProject(project: Project,
                                   baseDir: VirtualFile,
                                   settings: DjangoWizardSettingsHolder,
                                   module: Module,
                                   synchronizer: PyProjectSynchronizer?,
                                   sdk: Sdk) {
      // With a synchronizer, this consumer syncs the module remote-to-local and hands the given
      // callback on; without one no sync step is passed.
      val syncCallBack = if (synchronizer != null) {
        (Consumer { callback: Consumer<Boolean> -> synchronizer.syncProject(module, PySyncDirection.REMOTE_TO_LOCAL, callback) })
      }
      else {
        null
      }
      val service = project.service<DjangoProjectCreatorAndConfigurator>()
      // Project creation starts here, while the run configuration and editor steps below wait
      // until the project is initialized.
      service.createProjectAsync(baseDir, sdk, settings, module, syncCallBack)
      StartupManager.getInstance(project).runWhenProjectIsInitialized {
        val runSettings: RunnerAndConfigurationSettings = (PyRunConfigurationFactory.getInstance() as PyRunConfigurationFactoryEx).createRunConfiguration(
          module, DjangoServerRunConfigurationType.getInstance().getDjangoFactory())
        // Non-null only when the SDK carries remote data, and only then is the host rewritten.
        val data = PyUtil.`as`(sdk.getSdkAdditionalData(), PyRemoteSdkAdditionalData::class.java)
        if (data != null) {
          // Fetching credentials and resolving the host can block, so this runs on a pooled
          // thread, not the startup callback's thread.
          ApplicationManager.getApplication().executeOnPooledThread(Runnable { configureCorrectHost(runSettings, data) })
        }
        runWithModalProgressBlocking(project, DjangoBundle.message("django.project.generator.open.files")) {
          // Opens the files from the inner directory named after the project, under a modal
          // progress.
          openFilesInEditor(project, baseDir.findChild(settings.projectName), listOf("settings.py", "urls.py"))
        }
      }
    }


    private fun configureCorrectHost(runSettings: RunnerAndConfigurationSettings,
                                     data: PyRemoteSdkAdditionalData) {
      val configuration = runSettings.getConfiguration() as DjangoServerRunConfiguration
      val connectionType = data.getRemoteConnectionType()
      if (isVagrantCredentialsType(connectionType)) {
        configuration.setHost("0.0.0.0")
        return
      }
      var host: String? = null
      try {
        host = data.getRemoteCredentials(null, false).host
        val publicIP = InetAddress.getByName(host)
        configuration.setHost(publicIP.hostAddress)
      }
      catch (e: UnknownHostException) {
        configuration.setHost(host)
      }
      catch (ignored: InterruptedException) {
      }
      catch (ignored: ExecutionException) {
      }

    }

    private fun isVagrantCredentialsType(credentialsType: CredentialsType<*>): Boolean {
      // Vagrant is recognized by the credentials type's name alone.
      return VAGRANT_CREDENTIALS_TYPE_NAME == credentialsType.getName()
    }

    suspend fun openFilesInEditor(project: Project, baseDir: VirtualFile?, fileNames: List<String>) {
      // Lookups run on the Default dispatcher inside read actions, and each navigation switches to
      // the EDT.
      withContext(Dispatchers.Default) {
        if (baseDir == null) return@withContext
        val psiBaseDir = readAction { PsiManager.getInstance(project).findDirectory(baseDir) } ?: return@withContext
        for (fileName in fileNames) {
          val appYaml = readAction { psiBaseDir.findFile(fileName) }
          // Only the last name in the list asks for focus, so it ends up in front; files not found
          // are skipped, and if the last one is missing, none takes focus.
          val shouldRequestFocus: Boolean = fileName == fileNames.lastOrNull()
          withContext(Dispatchers.EDT) { appYaml?.navigate(shouldRequestFocus) }
        }
      }
    }
  }
}
