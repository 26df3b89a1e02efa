/*
 * Keeps a project's Jupyter connection choices in memory: settings per module, keyed by module
 * name, and a list of remote servers with at most one per URI authority. Every change to the
 * remote servers goes through changeRemoteServers, which snapshots them by authority, applies the
 * change, then publishes the old and new snapshots on an application-level topic. Module settings
 * change without any notification.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.JupyterModuleConnectionSettings

/** Hears when the remote servers (by authority) change. */
fun interface JupyterRemoteServersSettingsListener {
  fun changed(oldSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>,
              newSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>)
}

/** Which server each module's notebooks use, and the remote servers the person added. */
@Service(Service.Level.PROJECT)
class JupyterConnectionParametersSettings(private val project: Project) {
  private val moduleSettings = ConcurrentHashMap<String, JupyterModuleConnectionSettings>()
  private val remoteServers = CopyOnWriteArrayList<ConfiguredServerJupyterModuleConnectionSettings>()

  fun setConnectionParametersForModule(module: Module, settings: JupyterModuleConnectionSettings) {
    moduleSettings[module.name] = settings
  }

  fun getConnectionParametersForModule(module: Module): JupyterModuleConnectionSettings? = moduleSettings[module.name]

  /** A server with the same authority is replaced. */
  fun addRemoteServer(settings: ConfiguredServerJupyterModuleConnectionSettings) = changeRemoteServers {
    // Dropping any server with the same authority first keeps the list unique by authority, so
    // re-adding a server for an existing host and port replaces it.
    remoteServers.removeIf { it.uri.authority == settings.uri.authority }
    remoteServers += settings
  }

  /**
   * Matches by equality of the settings object, not by authority, and the change is published even
   * when nothing was removed.
   */
  fun removeRemoteServer(settings: ConfiguredServerJupyterModuleConnectionSettings) = changeRemoteServers { remoteServers -= settings }

  fun getConnectionSettingsForAuthority(authority: String): ConfiguredServerJupyterModuleConnectionSettings? =
    remoteServers.firstOrNull { it.uri.authority == authority }

  private fun changeRemoteServers(change: () -> Unit) {
    val old = remoteServers.associateBy { it.uri.authority }
    change()
    // Listeners run synchronously on the calling thread, after the change, and receive new
    // snapshot maps rather than the live list.
    ApplicationManager.getApplication().messageBus.syncPublisher(REMOTE_SERVERS_TOPIC).changed(old, remoteServers.associateBy { it.uri.authority })
  }

  companion object {
    @JvmField
    val REMOTE_SERVERS_TOPIC: Topic<JupyterRemoteServersSettingsListener> =
      Topic("Jupyter remote servers", JupyterRemoteServersSettingsListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): JupyterConnectionParametersSettings = project.getService(JupyterConnectionParametersSettings::class.java)
  }
}
