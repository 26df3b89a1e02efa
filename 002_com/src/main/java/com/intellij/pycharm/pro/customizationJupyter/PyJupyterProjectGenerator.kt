/*
 * Sets up a Jupyter-oriented Python project. The new-project dialog gets a notebook checkbox and a
 * data-folder text field, and both write back into this generator's two private fields.
 * configureProject later reads those fields. It runs the base setup, installs the Jupyter
 * packages, creates the template files in the background and then queues tool windows to open once
 * the project has initialized. afterProjectGenerated separately shows the console after the
 * project is opened.
 */
package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.ui.validation.CHECK_NAME_FORMAT
import com.intellij.openapi.ui.validation.CHECK_NO_WHITESPACES
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.scientific.showCommandLineInRunConfiguration
import com.intellij.python.scientific.showConsoleToolwindow
import com.intellij.python.scientific.showDataViewAsToolwindow
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.trimmedTextValidation
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.python.newProject.MainPartUiCustomizer
import com.jetbrains.python.newProject.PyNewProjectSettings
import com.jetbrains.python.newProject.PythonProjectGenerator
import com.jetbrains.python.remote.PyProjectSynchronizer
import com.jetbrains.python.sdk.add.v2.PythonInterpreterSelectionMode
import com.intellij.jupyter.py.newProject.JupyterProjectGeneratorMixin

class PyJupyterProjectGenerator : PythonProjectGenerator<PyNewProjectSettings>(false, PythonInterpreterSelectionMode.BASE_CONDA), JupyterProjectGeneratorMixin<PyNewProjectSettings> {
  override fun supportsWelcomeScript(): Boolean = true

  /**
   * The getter returns a new customizer object on every access, but its bindings always target
   * this generator's fields, so the choices the user makes in the dialog persist.
   */
  override val mainPartUiCustomizer: MainPartUiCustomizer
    get() = object : MainPartUiCustomizer {
      override fun checkBoxSection(row: Row) {
        with(row) {
          checkBox(PycharmProJupyterCustomizationBundle.message("pycharm.new.scientific.create_simple_notebook")).bindSelected(::createNotebook)
        }
      }

      override fun underCheckBoxSection(panel: Panel) {
        with(panel) {
          row(PycharmProJupyterCustomizationBundle.message("pycharm.new.scientific.data_folder")) {
            // The binding copies the edited text into dataFolderName, and the trimmed value must
            // pass both the no-whitespace check and the name-format check.
            val cell = textField().bindText(::dataFolderName)
            cell.trimmedTextValidation(CHECK_NO_WHITESPACES, CHECK_NAME_FORMAT)
          }
        }
      }
    }

  /**
   * Defaults to "data". It is turned into a FolderName only when the template files are generated.
   */
  private var dataFolderName = "data"

  private var createNotebook = true

  @RequiresEdt
  override fun configureProject(project: Project,
                                baseDir: VirtualFile,
                                settings: PyNewProjectSettings,
                                module: Module,
                                synchronizer: PyProjectSynchronizer?) {
    // The base generator's configuration runs before any of the Jupyter-specific steps below.
    super.configureProject(project, baseDir, settings, module, synchronizer)

    JupyterProjectGeneratorMixin.installPackagesForJupyterProject(project, settings)
    // The lambda reads createNotebook and dataFolderName when it runs, so it sees the values bound
    // from the dialog.
    SciProjectTemplateGenerator.createFileByTemplateInBackground(module) {
      generateSciFiles(
        module = module,
        createWelcomeScript = settings.createWelcomeScript(),
        createNotebook,
        dataFolderName = FolderName.create(dataFolderName),
        baseDir,
        requestor = this
      )
    }
    // These views are deferred until project initialization completes instead of being opened
    // during configuration.
    StartupManager.getInstance(project).runWhenProjectIsInitialized {
      showDataViewAsToolwindow(project)
      showCommandLineInRunConfiguration(project, true)
    }
  }

  override fun afterProjectGenerated(project: Project) {
    // The console is shown only after the project has opened, and invokeLater queues it on the UI
    // thread.
    StartupManager.getInstance(project).runAfterOpened {
      ApplicationManager.getApplication().invokeLater {
        showConsoleToolwindow(project)
      }
    }
  }

  override val newProjectPrefix: String
    get() = "scientificProject"
}
