/*
 * Creates and tracks non-persistent project modules, one per remote Jupyter authority, so that
 * remote files get code insight. The public ensureModuleInitialized records the authority in a
 * map, builds a module whose content and source root is the authority's remote URL and whose
 * module library points at the local cache copy of that root, then attaches the server's
 * connection settings. Modules are disposed when their server disappears from the remote-servers
 * settings, or all at once when the local root changes. Disposing a module by any path also
 * removes it from its list through a Disposer callback.
 */
package com.intellij.jupyter.py.remote.modules

import com.intellij.jupyter.py.remote.JupyterRemoteLocalRootManager
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryUtil
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterRemoteServersSettingsListener
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import kotlin.io.path.absolute

@Service(Service.Level.PROJECT)
class JupyterRemoteEphemeralModuleManager(val project: Project) : Disposable {

  /**
   * Authority to the modules created for it. A key can map to an empty list, and its presence
   * alone marks the authority as already handled.
   */
  private val registeredModulesByAuthority = hashMapOf<String, MutableList<Module>>()

  /**
   * Each authority in the old settings but absent from the new loses its entry, and its modules
   * are disposed later on the EDT unless their project is gone. For example, old keys {a, b} and
   * new keys {a} dispose only b's modules.
   */
  private val knownRemoteServerListener = JupyterRemoteServersSettingsListener { oldSettings, newSettings ->
    oldSettings.keys
      .filter { it !in newSettings }
      .forEach { oldEntry ->
        registeredModulesByAuthority.remove(oldEntry)?.forEach { module ->
          invokeLater { if (!module.project.isDisposed) ModuleManager.getInstance(module.project).disposeModule(module) }
        }
      }
  }

  init {
    // Both subscriptions use this service as parent Disposable, so they end with the service. A
    // local root change disposes every tracked module later on the EDT.
    JupyterRemoteLocalRootManager.onLocalRootChange(this) { invokeLater { disposeRegisteredModules() } }
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC, knownRemoteServerListener)
  }

  override fun dispose() {}

  @RequiresEdt
  fun isModuleRegistered(module: Module): Boolean {
    // Scans every authority's list, so the cost grows with the total number of modules.
    return registeredModulesByAuthority.any { (_, moduleList) -> module in moduleList }
  }

  /**
   * Associate the [file] with a fake module to get code insight for it.
   */
  fun ensureModuleInitialized(file: JupyterRemoteVirtualFile) {
    ApplicationManager.getApplication().assertWriteIntentLockAcquired()
    val moduleList = mutableListOf<Module>()
    val authority = file.remotePath.authority
    // putIfAbsent returns null only on the first call for an authority, so later calls return at
    // once and setup runs at most once per map entry.
    if (registeredModulesByAuthority.putIfAbsent(authority, moduleList) == null) {
      // The map entry already exists at this point, so a thrown error still leaves the authority
      // marked as handled.
      val connectionSettings = JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(authority)
                               ?: error("Bug. Tried to get connection settings for file $file and found nothing.")
      ensureModuleInitialized(project, authority, moduleList, connectionSettings)
      // Only a sanity check: if the index still maps the file to no module, a warning is logged
      // and nothing else happens.
      if (ProjectFileIndex.getInstance(project).getModuleForFile(file) == null) {
        logger<JupyterRemoteEphemeralModuleManager>().warn(
          "Module for the $file wasn't initialized correctly in the project $project. Absence of this message is required for the code insight."
        )
      }
    }
  }


  private fun ensureModuleInitialized(
    project: Project,
    authority: String,
    moduleList: MutableList<Module>,
    connectionSettings: ConfiguredServerJupyterModuleConnectionSettings,
  ) {
    val moduleName = moduleName(authority)
    // If a module with this name already exists, it is left untouched and not added to moduleList.
    if (ModuleManager.getInstance(project).findModuleByName(moduleName) == null) {
      logger<JupyterRemoteEphemeralModuleManager>().debug { "Creating a non-persistent module for authority $authority" }
      val module = runWriteAction { createModule(project, moduleName, authority) }
      // Keeps the list in step with disposal from any source, including disposeModule calls made
      // here.
      Disposer.register(module) { moduleList.remove(module) }
      moduleList += module
      JupyterConnectionParametersSettings.getInstance(module.project).setConnectionParametersForModule(module, connectionSettings)
    }
  }

  private fun createModule(
    project: Project,
    moduleName: String,
    jupyterAuthority: String,
  ): Module {
    val moduleManager = ModuleManager.getInstance(project)
    val moduleType = ModuleTypeManager.getInstance().defaultModuleType
    val module = moduleManager.newNonPersistentModule(moduleName, moduleType.id)

    val moduleModifiableModel = ProjectUtil.getRootManager(module).modifiableModel

    initializeNewModule(moduleModifiableModel, jupyterAuthority)

    return module
  }

  private fun initializeNewModule(moduleModifiableModel: ModifiableRootModel, rootName: String) {
    val rootUrl = "jupyter-remote://${rootName}"
    moduleModifiableModel.addContentEntry(rootUrl).addSourceFolder(rootUrl, false)
    logger<JupyterRemoteEphemeralModuleManager>().debug { "Non-persistent module: add contents entry and source folder $rootUrl" }

    // The module library's only root is the local cache directory that mirrors this authority,
    // added as sources. It is committed before the root model itself.
    LibraryUtil.createLibrary(moduleModifiableModel.moduleLibraryTable, "LocalCache").modifiableModel.apply {
      val localCachePath = JupyterRemoteFileSystem.getInstance().remotePathToLocalFilePath(JupyterRemotePath.get(rootName)).absolute()
      logger<Library.ModifiableModel>().debug { "Non-persistent module: add library \"LocalCache\" with root file://$localCachePath type sources" }
      addRoot("file://$localCachePath", OrderRootType.SOURCES)
    }.commit()
    moduleModifiableModel.inheritSdk()
    moduleModifiableModel.commit()

  }

  internal fun disposeRegisteredModules() {
    // Copies each list first, because disposeModule fires the Disposer callback that removes the
    // module from that same list while iteration would still be running.
    @OptIn(ExperimentalStdlibApi::class)
    buildList {
      registeredModulesByAuthority.flatMapTo(this) { (_, moduleList) ->
        ArrayList(moduleList)
      }
    }.forEach { module ->
      ModuleManager.getInstance(module.project).disposeModule(module)
    }
    registeredModulesByAuthority.clear()
  }

  companion object {

    /**
     * For example, "host:8888" becomes "jupyter-remote-host:8888". The name check above relies on
     * this.
     */
    private fun moduleName(jupyterAuthority: String) = "jupyter-remote-$jupyterAuthority"


    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteEphemeralModuleManager = project.service()
  }
}
