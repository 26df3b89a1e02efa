package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.execution.target.FullPathOnTarget
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.projectRoots.Sdk
import java.net.URI
import java.nio.file.Path
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterAuthHandler

/** How to reach a Jupyter server: its address, who started it, how to sign in and where it serves files from. */
class JupyterConnectionParameters(
  val location: Location,
  val useOnlyServerApi: Boolean = false,
  val ownership: Ownership = Ownership.External,
  val authHandler: JupyterAuthHandler,
  val serverPath: ServerPath? = null,
  val sdk: Sdk? = null,
) {
  sealed interface Location {
    val uri: URI

    data class Direct(override val uri: URI) : Location
  }

  /** The folder the server serves. */
  sealed interface ServerPath {
    data class Local(val path: Path) : ServerPath
    data class Targeted(val configuration: TargetEnvironmentConfiguration, val path: FullPathOnTarget) : ServerPath
  }

  sealed interface Ownership {
    /** Started by someone else. */
    object External : Ownership

    /** Started by the IDE in [environment]. */
    class StartedManaged(val environment: TargetEnvironment, val presentableName: String) : Ownership
  }
}
