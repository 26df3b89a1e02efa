// Stand-in for the host (Jupyter plug-in, module connection settings): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.settings

import java.net.URI
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterAuthHandler

/** Which server a module's notebooks use. */
sealed interface JupyterModuleConnectionSettings

/** A server that runs elsewhere, at [uri]; [autoConfigure] and [forceAdd] mark one that the person chose to use. */
data class ConfiguredServerJupyterModuleConnectionSettings(val uri: URI, val authHandler: JupyterAuthHandler, val autoConfigure: Boolean = false,
                                                           val forceAdd: Boolean = false) :
  JupyterModuleConnectionSettings {
  fun toConnectionParameters(): JupyterConnectionParameters =
    JupyterConnectionParameters(location = JupyterConnectionParameters.Location.Direct(uri), authHandler = authHandler)
}

/** A server that the IDE starts. */
sealed interface ManagedServerJupyterModuleConnectionSettings : JupyterModuleConnectionSettings

sealed interface ClassicManagedServerJupyterModuleConnectionSettings : ManagedServerJupyterModuleConnectionSettings

class LegacyManagedServerJupyterModuleConnectionSettings : ClassicManagedServerJupyterModuleConnectionSettings

/** Started with the interpreter named [sdkName]; empty is the module's. */
data class ExtendedManagedServerJupyterModuleConnectionSettings(val sdkName: String = "") : ClassicManagedServerJupyterModuleConnectionSettings

/** Started by the run configuration with the id [settingsId]. */
data class RunConfigurationManagedServerJupyterModuleConnectionSettings(val settingsId: String?) : ManagedServerJupyterModuleConnectionSettings
