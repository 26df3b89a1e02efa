package com.intellij.python.django.model

import com.intellij.execution.ExecutionException
import com.intellij.jinja.Jinja2Language
import com.intellij.jinja.template.DjangoTemplateLanguage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.intellij.python.django.templateFSLoader.PyDjangoTemplateFSLoader
import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import java.io.File
import java.io.IOException
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.django.util.VirtualFileUtil
import com.jetbrains.python.psi.PyFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.function.Consumer

/**
 * This service class provides a set of methods to create and configure Django projects.
 * It includes functionalities such as creating a project, configuring templates, settings, and facets,
 * working with Django settings files, and more.
 *
 * Properties:
 * - LANGUAGE_TRACKS: A map of template languages and the text that marks their use in the Django settings file.
 *
 * Methods:
 * - createProjectAsync: Launches the creation of a Django project in the service's coroutine scope.
 * - createProject: Suspends function that configures the project and its related files/folders.
 * - configureTemplates: Suspends function that configures the templates settings for Django.
 * - configureSettingsAndFacet: Suspends function that configures the Django settings and facet.
 * - getFullAppName: Suspends function that retrieves the full name of the newly added Django app.
 * - findSettings: Function that finds the settings file of the current module's Django project.
 * - configureDjangoFacet: Configures the Django facet of the current module.
 * - getSettingsFileFromIoThread: Suspends function that retrieves the settings file from the IO thread.
 * - chooseTemplateLanguage:  Suspends function that chooses the appropriate template language based on the settings file content.
 * - modifyInstalledApps: Function that modifies the 'INSTALLED_APPS' section in the Django settings file based on provided appsToAdd and appsToRemove sets.
 * - commentAdminUrls: Function that comments out the admin URLs in the given document.
 * - createTemplatesFolderError: Display an error dialog when the "templates" folder cannot be created.
 * - setTemplatesFolderInSettings: Function that writes the given templates folder into the template loader of the Django settings file.
 *
 */
@Service(Service.Level.PROJECT)
class DjangoProjectCreatorAndConfigurator(internal val coroutineScope: CoroutineScope) {

  /**
   * Maps each non-default template language to a marker text whose presence in the settings file
   * selects that language. Only Jinja2 is registered, so any other settings file gets the Django
   * template language.
   */
  private val LANGUAGE_TRACKS: MutableMap<PythonTemplateLanguage, String> = HashMap()

  init {
    // Any occurrence of "django_jinja" in the settings text selects Jinja2, including one inside a
    // comment or a string.
    LANGUAGE_TRACKS[Jinja2Language.INSTANCE] = "django_jinja"
  }

  /**
   * Asynchronously creates a Django project by launching [createProject] in the service's coroutine scope.
   *
   * @param contentRoot The root directory of the project.
   * @param sdk         The Python SDK of the project.
   * @param settings    The settings of the Django project wizard.
   * @param module      The module representing the project.
   * @param syncCallBack The callback function to handle synchronization result.
   */
  fun createProjectAsync(contentRoot: VirtualFile, sdk: Sdk,
                         settings: DjangoWizardSettingsHolder,
                         module: Module,
                         syncCallBack: Consumer<Consumer<Boolean>>?) {
    // Returns at once. Failures from createProject go to the service's coroutine scope and are not
    // thrown to this caller.
    coroutineScope.launch {
      createProject(contentRoot, sdk, settings, module, syncCallBack)
    }
  }

  /**
   * Creates a Django project by configuring the project and its related files/folders.
   *
   * @param contentRoot The root directory of the project.
   * @param sdk The Python SDK for the project.
   * @param settings The settings for the Django project wizard.
   * @param module The module representing the project.
   * @param syncCallBack The callback function to handle synchronization result.
   */
  @Throws(ExecutionException::class)
  suspend fun createProject(contentRoot: VirtualFile, sdk: Sdk,
                            settings: DjangoWizardSettingsHolder,
                            module: Module,
                            syncCallBack: Consumer<Consumer<Boolean>>?) {
    // Moves the whole creation onto the Default dispatcher, so callers on the UI thread are not
    // blocked.
    withContext(Dispatchers.Default) {
      createProjectInBackground(sdk, module, contentRoot, settings, syncCallBack, this@DjangoProjectCreatorAndConfigurator)
    }
  }

  /**
   * Configures the templates settings for Django.
   * This suspend function asynchronously configures the templates settings for Django project on a background thread.
   *
   * @param module      The module representing the Django project.
   * @param contentRoot The root directory of the Django project.
   * @param settings    The settings holder for the Django project.
   * @param settingsFile The file containing the Django project settings.
   */
  internal suspend fun configureTemplates(
    module: Module,
    contentRoot: VirtualFile,
    settings: DjangoWizardSettingsHolder,
    settingsFile: VirtualFile
  ) {
    withContext(Dispatchers.Default) {
      configureTemplatesInBackground(module, settings, contentRoot, settingsFile)
    }
  }

  /**
   * Configures the settings and facet of a Django project.
   * This suspend function asynchronously configures the settings and facet of a Django project on a background thread.
   *
   * @param module         The module representing the Django project.
   * @param projectRoot    The root of the Django project.
   * @param settingsHolder The settings holder containing the necessary Django project settings.
   * @param appName        The name of the Django application.
   */
  internal suspend fun configureSettingsAndFacet(
    module: Module,
    projectRoot: VirtualFile,
    settingsHolder: DjangoWizardSettingsHolder,
    appName: String?
  ) {
    withContext(Dispatchers.Default) {
      configureSettingsAndFacetInBackground(settingsHolder, module, projectRoot, appName)
    }
  }

  /**
   * Retrieves a document for the given VirtualFile using the receiver FileDocumentManager.
   * This suspend function asynchronously retrieves a document associated with a given file
   * on the IO (Input/Output) thread.
   *
   * @receiver The FileDocumentManager used to retrieve the document.
   * @param virtualFile         The virtual file for which the document is retrieved.
   * @return The retrieved document.
   */
  internal suspend fun getDocumentInBackgroundThread(fileDocumentManager: FileDocumentManager, virtualFile: VirtualFile): Document? {
    // Loading a document may read the file from disk, so this runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      fileDocumentManager.getDocumentInBackgroundThread(virtualFile)
    }
  }

  /**
   * Retrieves the full name of the newly added app in the Django project.
   * This suspend function asynchronously retrieves the full name of the specified app
   * from the given module on a background thread.
   *
   * @param appName The short name of the app.
   * @param module  The module representing the Django project.
   * @return The full name of the newly added app.
   */
  internal suspend fun getFullAppName(appName: String, module: Module): String? {
    return withContext(Dispatchers.Default) {
      com.intellij.python.django.model.getFullAppName(appName, module)
    }
  }

  /**
   * Finds the settings file of the current module's Django project.
   * This suspend function asynchronously finds the settings file of the Django project associated with the given module
   * on a background thread, first via manage.py and then in known places.
   *
   * @param module      The module object representing the Django project.
   * @param projectRoot The root directory of the project.
   * @return The settings file as a VirtualFile if found, null otherwise.
   */
  internal suspend fun findSettings(module: Module, projectRoot: VirtualFile): VirtualFile? {
    return withContext(Dispatchers.Default) {
      // Known places are searched only when the manage.py lookup yields null.
      fetchSettingsFromManagePy(module, projectRoot) ?: fetchSettingsFromKnownPlaces(projectRoot)
    }
  }

  /**
   * Fetches the settings file from known locations.
   * This suspend function asynchronously fetches the settings file of the Django project from known locations
   * on the IO (Input/Output) thread.
   *
   * @param projectRoot The root directory of the project.
   * @return The settings file as a VirtualFile if found, null otherwise.
   */
  private suspend fun fetchSettingsFromKnownPlaces(projectRoot: VirtualFile): VirtualFile? {
    return withContext(Dispatchers.IO) {
      com.intellij.python.django.model.fetchSettingsFromKnownPlaces(projectRoot)
    }
  }

  /**
   * Configures the Django facet for the given module within the project.
   * This suspend function asynchronously configures the Django facet for the given module within the project
   * on a background thread.
   *
   * @param module      The module representing the Django project.
   * @param projectRoot The root directory of the Django project.
   */
  suspend fun configureDjangoFacet(module: Module, projectRoot: VirtualFile) {
    withContext(Dispatchers.Default) {
      DjangoFacetSetup(module, this@DjangoProjectCreatorAndConfigurator, projectRoot)()
    }
  }

  /**
   * Retrieves the settings file from the IO thread.
   * This suspend function asynchronously retrieves the settings file on the IO (Input/Output) thread
   * of the Django project associated with the given module.
   *
   * @param module The module representing the Django project.
   * @return The PyFile representing the settings file of the Django project.
   */
  internal suspend fun getSettingsFileFromIoThread(module: Module): PyFile? {
    // Resolving the settings file may touch the file system, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      com.intellij.python.django.model.getSettingsFileFromIoThread(module)
    }
  }

  /**
   * Chooses the appropriate template language based on the settings file content.
   * Returns the first language whose marker occurs in the settings file, otherwise the Django template language.
   *
   * @param settingsFile The settings file of the project.
   * @return The appropriate template language.
   */
  internal suspend fun chooseTemplateLanguage(settingsFile: PyFile): PythonTemplateLanguage {
    return withContext(Dispatchers.Default) {
      // The settings PSI is read inside a read action.
      val settingsFileText = readAction(SettingsFileText(settingsFile))

      // The first matching marker wins. HashMap iteration order is unspecified, so with several
      // entries the winner among overlapping markers is not fixed.
      for ((key, value) in LANGUAGE_TRACKS) {
        if (settingsFileText!!.contains(value)) {
          return@withContext key
        }
      }
      DjangoTemplateLanguage.INSTANCE
    }
  }

  /**
   * Modifies the 'INSTALLED_APPS' section in the Django settings file based on provided appsToAdd and appsToRemove sets.
   * Removes lines mentioning apps to remove, uncomments apps to add that are present but commented out,
   * and inserts the remaining apps to add before the closing bracket.
   *
   * @param doc         The document of the Django settings file.
   * @param appsToAdd   A mutable set of app names to be added in the 'INSTALLED_APPS' section.
   * @param appsToRemove A set of app names to be removed from the 'INSTALLED_APPS' section.
   */
  @RequiresWriteLock
  internal fun modifyInstalledApps(doc: Document,
                                  appsToAdd: MutableSet<String>,
                                  appsToRemove: Set<String>) {
    var isInstalledApps = false
    // Lines are scanned top to bottom. The block is recognised only by text at column 0: the
    // "INSTALLED_APPS =" opener and a closing ")" or "]".
    var i = 0
    while (i < doc.lineCount) {
      val start = doc.getLineStartOffset(i)
      val end = doc.getLineEndOffset(i)
      // The line text is captured once, so later tests on this iteration see the line as it was
      // before any edit made here.
      val text = doc.charsSequence.subSequence(start, end).toString()
      // Empty names are skipped because an empty string is contained in every line.
      if (appsToRemove.any { !StringUtil.isEmpty(it) && text.contains(it) }) {
        // Deleting the line break too removes the whole line rather than leaving a blank one; the
        // next line then has this index.
        doc.deleteString(start, minOf(end + 1, doc.textLength))
        continue
      }
      // Requires exactly one space before "=". Writing "INSTALLED_APPS=" would never open the
      // block.
      if (text.startsWith("INSTALLED_APPS =")) {
        isInstalledApps = true
      }
      else if (isInstalledApps && (text.startsWith(")") || text.startsWith("]"))) {
        for (appToAdd in appsToAdd) {
          if (!StringUtil.isEmpty(appToAdd)) {
            // Every insert goes at the same offset, so each name lands above the one inserted
            // before it. Names appear in reverse iteration order. For example, a then b gives
            // "'b'," above "'a',".
            doc.insertString(start, "    '" + appToAdd + "',\n")
          }
        }
        // Scanning stops at the closing bracket, so lines after the block are never checked for
        // apps to remove.
        break
      }
      else if (isInstalledApps) {
        // An iterator is used so uncommented names can be dropped from appsToAdd during the loop.
        // That keeps them from being inserted again at the bracket, and it mutates the caller's
        // set.
        val newListIterator = appsToAdd.iterator()
        while (newListIterator.hasNext()) {
          val newListItem = newListIterator.next()
          if (!StringUtil.isEmpty(newListItem) &&
              text.startsWith("    # '" + newListItem)) {
            // Offsets start + 4 to start + 6 are the "# " after the indent. For example, "    #
            // 'app'," becomes "    'app',".
            doc.replaceString(start + 4, start + 6, "")
            newListIterator.remove()
          }
        }
      }
      i++
    }
  }

  /**
   * Comments out the admin URLs in the given document inside a write action.
   *
   * @param doc    The Document to modify.
   * @param project The project object representing the current Django project.
   */
  internal suspend fun commentAdminUrls(doc: Document, project: Project) {
    // Document edits need the write lock, so the change runs inside writeAction.
    writeAction {
      CommentAdminUrls(project, doc)()
    }
  }
  /**
   * Display an error dialog when the "templates" folder cannot be created.
   *
   * @param templatesFolderPath The file path where the "templates" folder cannot be created.
   */
  internal fun createTemplatesFolderError(templatesFolderPath: String?) {
    Messages.showErrorDialog(
      DjangoBundle.message("create-folder-error", templatesFolderPath),
      DjangoBundle.message("project-create-error"))
  }


  /**
   * Writes the given templates folder into the template loader of the Django settings file.
   *
   * This method looks up the Django settings file of the project. If the settings file is found, it identifies
   * the relative path to the templates folder. It then builds a templates folder expression based on BASE_DIR
   * from that relative path, and passes it to the PyDjangoTemplateFSLoader of the settings file.
   *
   * @param projectRoot      The VirtualFile representing the root folder of the project.
   * @param module The module instance of the current project.
   * @param templatesFolder  The VirtualFile representing the templates folder
   * @param settingsVirtualFile  The VirtualFile representing the settings file in the project
   */
  internal suspend fun setTemplatesFolderInSettings(projectRoot: VirtualFile,
                                                   module: Module,
                                                   templatesFolder: VirtualFile?,
                                                   settingsVirtualFile: VirtualFile) {
    return withContext(Dispatchers.Default) {
      // With no settings file found, nothing is written. The found file only decides the base
      // folder for the relative path. The edit itself goes to settingsVirtualFile.
      val settings = findSettings(module, projectRoot) ?: return@withContext
      val settingsFolder = settings.parent
      val relativePath = findRelativePath(settingsFolder!!, templatesFolder) ?: return@withContext
      val psiManager = PsiManagerEx.getInstanceEx(module.project)
      // Returns without changes when the given file has no PSI or is not a Python file.
      val settingsFile = readAction { psiManager.findFile(settingsVirtualFile) } as? PyFile ?: return@withContext
      val fsLoader = PyDjangoTemplateFSLoader.getForSettings(settingsFile)
      // Each path segment becomes a quoted operand joined to BASE_DIR with " / ". Empty segments
      // from doubled or trailing slashes are dropped. For example, "../templates" becomes
      // "BASE_DIR / '..' / 'templates'".
      val templateDirs = relativePath.split("/".toRegex())
        .filter { it.isNotEmpty() }
        .joinToString(separator = " / ", prefix = "BASE_DIR / ", transform = TemplateDirQuoter)
      fsLoader.setFolder(templateDirs)
    }
  }

  /**
   * Finds the path from the parent of the given folder to the templates folder, climbing up with "../" as needed.
   *
   * @param settingsFolder the initial settings folder.
   * @param templatesFolder the templates folder.
   * @return the relative path to the templates folder, or null if none is found.
   */
  private fun findRelativePath(settingsFolder: VirtualFile, templatesFolder: VirtualFile?): String? {
    var settingsFolder = settingsFolder
    // Measuring starts one level above the settings folder, the folder a default Django BASE_DIR
    // points to.
    settingsFolder = settingsFolder.parent!!
    val up = StringBuilder()
    // Each failed attempt moves one parent up and adds one "../". For example, two climbs turn a
    // relative path "templates" into "../../templates".
    while (VirtualFileUtil.getRelativePath(settingsFolder, templatesFolder) == null) {
      settingsFolder = settingsFolder.parent!!
      up.append("../")
    }
    val rel = VirtualFileUtil.getRelativePath(settingsFolder, templatesFolder)
    // The returned path is the climbed "../" prefix followed by the path found from the final
    // folder.
    return if (rel != null) up.append(rel).toString() else null
  }

  /**
   * Finds the settings file referenced by the project's manage.py (asynchronously).
   *
   * @return The VirtualFile object representing the settings file, or null if none was found.
   */
  private suspend fun fetchSettingsFromManagePy(module: Module, projectRoot: VirtualFile): VirtualFile? {
    return withContext(Dispatchers.Default) {
      com.intellij.python.django.model.fetchSettingsFromManagePy(projectRoot, module, this@DjangoProjectCreatorAndConfigurator)
    }
  }

  /**
   * Non-test source roots are searched before content roots, and the first root containing the
   * path wins.
   */
  internal fun Module.findFileInAllSourceRoots(relativePath: String): VirtualFile? {
    val moduleRootManager = ModuleRootManager.getInstance(this)
    val sourceRoots = moduleRootManager.getSourceRoots(false)
    val contentRoots = moduleRootManager.contentRoots
    val roots = sourceRoots + contentRoots

    for (root in roots) {
      val file = root.findFileByRelativePath(relativePath)
      if (file != null) {
        return file
      }
    }
    return null
  }

  /**
   * Configures the settings and facet of a Django project on the calling thread.
   */
  private suspend fun configureSettingsAndFacetInBackground(
    settings: DjangoWizardSettingsHolder,
    module: Module,
    contentRoot: VirtualFile,
    applicationName: String?,
  ) {
    // All arguments reach the top-level configureSettingsAndFacet unchanged; this order picks it,
    // not the member above.
    configureSettingsAndFacet(settings, module, contentRoot, applicationName)
  }

  private suspend fun configureTemplatesInBackground(
    module: Module,
    settings: DjangoWizardSettingsHolder,
    contentRoot: VirtualFile,
    settingsFile: VirtualFile,
  ) {
    val templatesService = TemplatesService.getInstance(module)

    // add default django template files
    templatesService.generateTemplates(settings, contentRoot)

    // create templates folder in the specified location and configure it
    var folder: String? = settings.templatesFolder
    try {
      if (!folder.isNullOrBlank()) {
        var templatesFolder = File(folder)
        // Relative paths resolve against the content root; file system work runs on the IO
        // dispatcher.
        if (!templatesFolder.isAbsolute) templatesFolder = withContext(Dispatchers.IO) { templatesFolderFile(contentRoot, objectRef(folder)) }
        folder = templatesFolder.getAbsolutePath()
        val folderFile: VirtualFile? = withContext(Dispatchers.IO) { createTemplatesFolder(objectRef(folder)) }
        if (folderFile == null) {
          withContext(Dispatchers.EDT) { createTemplatesFolderError(folder) }
          // Returning here skips the VFS refresh and the template-language setup below.
          return
        }
        setTemplatesFolderInSettings(contentRoot, module, folderFile, settingsFile)
      }
    }
    catch (e: IOException) {
      // Unlike a missing folder, an IOException is reported and setup then continues.
      withContext(Dispatchers.EDT) { createTemplatesFolderError(folder) }
    }

    // Asynchronous recursive refresh, so the VFS picks up the generated templates and folder.
    contentRoot.refresh(false, true)

    // merge in the template-dirs setting
    val templateLanguage = settings.templateLanguage
    val templateSettingsFile = getSettingsFileFromIoThread(module)
    if (templateSettingsFile == null || templateLanguage == null) return

    val loader = PyDjangoTemplateFSLoader.getForSettings(templateSettingsFile)

    // The module's language is set on the EDT before the loader receives it.
    withContext(Dispatchers.EDT) { TemplatesService.getInstance(module).templateLanguage = templateLanguage }

    loader.setLanguage(templateLanguage)
  }

  /**
   * Modal warning: the not-synchronized text is the body, the cannot-patch text the title.
   */
  fun showNotSynchronizedWarning(module: Module) {
    Messages.showWarningDialog(module.project, DjangoBundle.message("django.remote.project.not.synchronized"),
                               DjangoBundle.message("django.cant.patch.created.project"))
  }

  private fun objectRef(value: String?) = kotlin.jvm.internal.Ref.ObjectRef<String>().also { it.element = value }
}
