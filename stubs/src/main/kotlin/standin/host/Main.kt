// Stand-in for the host (IDE platform): the start. Plays the IDE's part and no more: opens a
// project on a folder, runs its startup activities, then runs the given actions.
package standin.host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Ref
import com.intellij.platform.DirectoryProjectConfigurator
import com.jetbrains.python.newProject.PythonProjectGenerator
import kotlinx.coroutines.job
import java.nio.file.Files
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlinx.coroutines.runBlocking
import java.nio.file.Paths

object Host {
  private val APP_LISTENERS_SUBSCRIBED = com.intellij.openapi.util.Key.create<Boolean>("host.app.listeners")

  /** Opens a project on [folder] as the IDE does: listeners subscribed, startup activities run. */
  fun openProject(folder: String): Project {
    val path = Paths.get(folder).toAbsolutePath().normalize()
    val app = ApplicationManager.getApplication()
    val project = Project(path.fileName?.toString() ?: path.toString(), path.toString())
    val baseDir = LocalFileSystem.getInstance().findFileByPath(path.toString())
    val module = ModuleManager.getInstance(project).modules.first()
    // Application listeners are subscribed once per application, project listeners per project.
    val appListeners = if (app.getUserData(APP_LISTENERS_SUBSCRIBED) == true) emptyList()
                       else PluginRegistry.applicationListeners.also { app.putUserData(APP_LISTENERS_SUBSCRIBED, true) }
    for (reg in appListeners + PluginRegistry.projectListeners) {
      val topicClass = Class.forName(reg.attributes.getValue("topic"), true, reg.loader)
      val topic = topicOf(topicClass) ?: continue
      val appLevel = reg in appListeners
      // As the IDE does, a listener or activity that fails is logged and the others go on.
      val listener = runCatching { PluginRegistry.instantiate(reg, if (appLevel) app else project) }.onFailure { failed(reg, it) }.getOrNull() ?: continue
      @Suppress("UNCHECKED_CAST")
      (if (appLevel) app.messageBus.connect(app) else project.messageBus.connect(project)).subscribe(topic as Topic<Any>, listener)
    }
    val activities = PluginRegistry.extensionsOf("com.intellij.postStartupActivity") +
                     PluginRegistry.extensionsOf("com.intellij.backgroundPostStartupActivity")
    if (baseDir != null) {
      for (reg in PluginRegistry.extensionsOf("com.intellij.directoryProjectConfigurator")) {
        val configurator = PluginRegistry.instantiate(reg, project) as DirectoryProjectConfigurator
        try {
          configurator.configureProject(project, baseDir, Ref.create(module), false)
        }
        catch (e: Exception) {
          HostLog.event("configurator ${configurator.javaClass.simpleName} failed: $e")
        }
      }
    }
    for (reg in activities) {
      runCatching {
        val activity = PluginRegistry.instantiate(reg, project)
        if (activity is ProjectActivity) runBlocking { activity.execute(project) }
      }.onFailure { failed(reg, it) }
    }
    openDataSource(project)
    FacetToolWindows.open(project)
    return project
  }

  /**
   * The New Project wizard: the generator registered under [generatorName] makes a project in
   * [folder] with the settings its panel starts with; null when the wizard refuses the location.
   */
  fun newProject(generatorName: String, folder: String): Project? {
    val path = Paths.get(folder).toAbsolutePath().normalize()
    @Suppress("UNCHECKED_CAST")
    val generator = sequenceOf("com.intellij.directoryProjectGenerator", "com.jetbrains.python.newProjectGenerator")
      .flatMap { ExtensionPointName<PythonProjectGenerator<Any?>>(it).extensionList }
      .firstOrNull { it.getName() == generatorName } ?: error("no project generator $generatorName")
    generator.getSettingsPanel(path.toFile())
    generator.locationChanged(path.toString())
    val validation = generator.validate(path.toString())
    if (!validation.isOk) {
      HostLog.event("wizard: ${validation.errorMessage}")
      return null
    }
    val settings = generator.getProjectSettings() ?: error("no settings")
    Files.createDirectories(path)
    val project = openProject(path.toString())
    val baseDir = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
    generator.generateProject(project, baseDir, settings, ModuleManager.getInstance(project).modules.first())
    return project
  }

  /**
   * Waits, as the IDE before exit, until the coroutines the project's services started and the host's
   * background work ([Background.awaitIdle]) have ended, checking again until none is left.
   */
  fun awaitBackgroundWork(project: Project) = runBlocking {
    while (true) {
      Background.awaitIdle()
      val active = project.coroutineScope.coroutineContext.job.children.filter { it.isActive }.toList()
      if (active.isEmpty()) break
      active.forEach { it.join() }
    }
  }

  /** The database view's data source, when the start names one: -Dhost.db.url (with -Dhost.db.user, -Dhost.db.password). */
  private fun openDataSource(project: Project) {
    val url = System.getProperty("host.db.url") ?: return
    val ds = com.intellij.database.dataSource.LocalDataSource("db", "host-db").apply {
      this.url = url
      dbms = com.intellij.database.Dbms.forConnection(this)
      username = System.getProperty("host.db.user")
      password = System.getProperty("host.db.password")
    }
    com.intellij.database.introspection.DataSourceIntrospector.introspect(ds)
    com.intellij.database.psi.DataSourceManager.byDataSource(project, ds.javaClass)!!.dataSources += ds
    com.intellij.database.psi.DbPsiFacade.getInstance(project).dataSources += com.intellij.database.psi.DbDataSourceImpl(project, ds)
  }

  private fun failed(reg: standin.host.Registration, e: Throwable) =
    HostLog.event("${reg.point.substringAfterLast('.')} failed: ${reg.attributes.values.firstOrNull { '.' in it }}: $e")

  private val EDITOR_KEY = com.intellij.openapi.util.Key.create<EditorEx>("editor")

  /** The context an action sees: the project, and the file with its document and its editor (one per document and project). */
  fun dataContext(project: Project, file: VirtualFile?): DataContext {
    val editor = file?.let { FileDocumentManager.getInstance().getDocument(it) }?.let { document ->
      document.getUserData(EDITOR_KEY)?.takeIf { it.project == project } ?: com.intellij.openapi.editor.impl.EditorImpl(document, project).also { document.putUserData(EDITOR_KEY, it) }
    }
    return DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> file?.let { arrayOf(it) }
        CommonDataKeys.EDITOR.name -> editor
        // the database view's selection: its data sources
        com.intellij.openapi.actionSystem.LangDataKeys.PSI_ELEMENT_ARRAY.name ->
          com.intellij.database.psi.DbPsiFacade.getInstance(project).dataSources.toTypedArray<com.intellij.psi.PsiElement>().takeIf { it.isNotEmpty() }
        else -> null
      }
    }
  }

  /** Runs [action] as a click does: update first, then actionPerformed when enabled and visible. */
  fun runAction(action: AnAction, context: DataContext, place: String = "MainMenu"): Boolean {
    val event = AnActionEvent(context, action.templatePresentation.clone(), place)
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) return false
    action.actionPerformed(event)
    return true
  }

  fun closeProject(project: Project) = Disposer.dispose(project)

  /**
   * The action registered as [id]; `group/text` names the child of a popup group that the person
   * picks by its text (the group must be enabled in [context]).
   */
  fun findAction(id: String, context: DataContext): AnAction? {
    val groupId = id.substringBefore('/')
    val action = ActionManager.getInstance().getAction(groupId) ?: return null
    if (groupId == id) return action
    val group = action as? ActionGroup ?: return null
    val groupEvent = AnActionEvent(context, group.templatePresentation.clone(), "popup")
    group.update(groupEvent)
    if (!groupEvent.presentation.isEnabledAndVisible) return null
    return group.getChildren(groupEvent).firstOrNull { child ->
      AnActionEvent(context, child.templatePresentation.clone(), "popup").also { child.update(it) }.presentation.text == id.substringAfter('/')
    }
  }

  private fun topicOf(cls: Class<*>): Topic<*>? =
    (cls.fields.asSequence() + (runCatching { cls.getField("Companion").type.declaredFields.asSequence() }.getOrNull() ?: emptySequence()))
      .firstOrNull { Topic::class.java.isAssignableFrom(it.type) && java.lang.reflect.Modifier.isStatic(it.modifiers) }
      ?.also { it.isAccessible = true }?.get(null) as Topic<*>?
}

/** `Main <folder> [--new <generator name>] [--file <path or url>] [action id ...]`; open documents are saved before the project closes, as on exit. */
fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "usage: <project folder> [--new <generator name>] [--file <path>] [--answer <text>] [--select <server>/<node>] [action id ...]" }
  val folder = args[0]
  var file: VirtualFile? = null
  var generator: String? = null
  val actionIds = mutableListOf<String>()
  var i = 1
  while (i < args.size) {
    if (args[i] == "--file") file = args[++i].let { a ->
      if ("://" in a) VirtualFileManager.getInstance().findFileByUrl(a) else LocalFileSystem.getInstance().findFileByPath(Paths.get(a).toAbsolutePath().toString())
    }
    // what the user types in the dialogs shown, in order
    else if (args[i] == "--answer") com.intellij.openapi.ui.DialogWrapper.answers += args[++i]
    // a node of the Services view, selected before the actions that follow
    else if (args[i] == "--select") actionIds += "--select=" + args[++i]
    else if (args[i] == "--new") generator = args[++i]
    else actionIds += args[i]
    i++
  }
  val project = (if (generator != null) Host.newProject(generator, folder) else Host.openProject(folder)) ?: return
  HostLog.event("project opened: ${project.basePath}")
  for (id in actionIds) {
    if (id.startsWith("--select=")) {
      com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager.getInstance(project).select(id.removePrefix("--select="))
      continue
    }
    val action = Host.findAction(id, Host.dataContext(project, file))
    if (action == null) { HostLog.event("no action $id"); continue }
    val ran = Host.runAction(action, Host.dataContext(project, file))
    HostLog.event("action $id: ${if (ran) "performed" else "disabled"}")
  }
  Host.awaitBackgroundWork(project)
  FileDocumentManager.getInstance().saveAllDocuments()
  Host.closeProject(project)
  Disposer.dispose(ApplicationManager.getApplication())
  HostLog.event("project closed")
}
