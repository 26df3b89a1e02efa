package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import java.net.URI

/**
 * A Jupyter server process. It reads the server's log: the folder it serves ("Serving notebooks
 * from local directory: ...") and, after "is running at:", its address. Once the address is
 * known, [serverInitialization] runs (once); an exception from it goes to [onServerException].
 * When the process ends, [onServerProcessTermination] gets the handler and the exit code.
 */
class JupyterNotebookProcessHandler(
  targetEnvironment: TargetEnvironment,
  commandLine: TargetedCommandLine,
  indicator: ProgressIndicator,
  private val serverInitialization: JupyterNotebookProcessHandler.() -> Unit,
  private val onServerProcessTermination: (JupyterNotebookProcessHandler, Int) -> Unit,
  private val onServerException: (Exception, JupyterNotebookProcessHandler) -> Unit,
) : KillableProcessHandler(targetEnvironment.createProcess(commandLine, indicator), commandLine.getCommandPresentation(targetEnvironment)) {
  @Volatile
  var location: JupyterConnectionParameters.Location? = null
    private set

  /** The token in the logged address; the server hides it when it was given in JUPYTER_TOKEN. */
  @Volatile
  var token: String? = commandLine.environmentVariables["JUPYTER_TOKEN"]
    private set

  @Volatile
  var serverPath: String? = null
    private set

  private var runningAtSeen = false

  init {
    addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        event.text?.let { onLine(it.trim()) }
      }

      override fun processTerminated(event: ProcessEvent) = onServerProcessTermination(this@JupyterNotebookProcessHandler, event.exitCode)
    })
  }

  @Synchronized
  private fun onLine(line: String) {
    line.substringAfter("Serving notebooks from local directory: ", "").takeIf { it.isNotEmpty() }?.let { serverPath = it }
    if (line.endsWith("is running at:")) {
      runningAtSeen = true
      return
    }
    if (!runningAtSeen || location != null) return
    val url = URL_REGEX.find(line)?.value ?: return
    val uri = URI(url)
    uri.query?.split('&')?.firstOrNull { it.startsWith("token=") }?.substringAfter('=')?.takeIf { it != "..." }?.let { token = it }
    location = JupyterConnectionParameters.Location.Direct(URI(uri.scheme, null, uri.host, uri.port, "", null, null))
    try {
      serverInitialization()
    }
    catch (e: Exception) {
      onServerException(e, this)
    }
  }

  private companion object {
    val URL_REGEX = Regex("https?://[^\\s]+")
  }
}
