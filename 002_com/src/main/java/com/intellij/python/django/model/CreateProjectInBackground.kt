/*
 * Generates a Django project in the content root by running the project-creator helper as a Python
 * task, then, if an application name is set, runs manage.py startapp in the project directory,
 * refreshing the content root after each run. The module then gets the wrapped SDK in a write
 * action, and settings and facet are configured either at once or after a sync callback reports
 * success. The caller must not hold write access.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.python.PythonHelper
import com.jetbrains.python.remote.PyRemoteSdkWithoutSudo
import com.jetbrains.python.run.PythonTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.file.Path
import java.util.function.Consumer

internal suspend fun createProjectInBackground(
  sdk: Sdk,
  module: Module,
  contentRoot: VirtualFile,
  settings: DjangoWizardSettingsHolder,
  syncCallBack: Consumer<Consumer<Boolean>>?,
  configurator: DjangoProjectCreatorAndConfigurator,
) {
  assert(!ApplicationManager.getApplication().isWriteAccessAllowed) { "This method can't run under write action" }

  val projectCreationSdk: Sdk = PyRemoteSdkWithoutSudo(sdk)

  val generateProjectTask = PythonTask(module, DjangoBundle.message("django.project.creator.title.generate"), projectCreationSdk)
  generateProjectTask.setHelper(PythonHelper.DJANGO_PROJECT_CREATOR)
  val projectDir = checkNotNull(contentRoot.canonicalPath) { "Can't resolve $contentRoot" }
  generateProjectTask.addParameter(settings.projectName)
  generateProjectTask.addPathParameter(Path.of(projectDir))
  generateProjectTask.runNoConsole()

  // Synchronous recursive refresh so files written by the helper process show up in the VFS before
  // later steps read them.
  contentRoot.refresh(false, true)

  val applicationName = settings.applicationName
  // Null and empty names both skip application creation.
  if (!StringUtil.isEmpty(applicationName)) {
    val createApplicationTask = PythonTask(module,
                                           DjangoBundle.message("django.project.creator.title.creating.application"), projectCreationSdk)

    createApplicationTask.setRunnerScript("manage.py")
    createApplicationTask.setWorkingDirectory(projectDir)

    createApplicationTask.setParameters(listOf("startapp", applicationName))
    createApplicationTask.runNoConsole()

    contentRoot.refresh(false, true)
  }

  writeAction(ModuleSdkSetter(module, projectCreationSdk))
  // Configuration is deferred: the callback is handed a consumer for the sync outcome; success
  // launches configuration in the configurator's scope, failure launches the warning on the EDT,
  // and this function does not wait for either.
  if (syncCallBack != null) {
    syncCallBack.accept { success: Boolean ->
      if (success) {
        configurator.coroutineScope.launch {
          configurator.configureSettingsAndFacet(module, contentRoot, settings, applicationName)
        }
      }
      else {
        configurator.coroutineScope.launch(Dispatchers.EDT) {
          configurator.showNotSynchronizedWarning(module)
        }
      }
    }
  }
  else {
    configurator.configureSettingsAndFacet(module, contentRoot, settings, applicationName)
  }
}
