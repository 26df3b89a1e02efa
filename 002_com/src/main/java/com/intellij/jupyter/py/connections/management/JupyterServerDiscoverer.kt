/*
 * Finds Jupyter servers already running in the environments of the project's Python SDKs and
 * reports what changed since the last search. discover goes through a resetting periodical runner
 * that calls discoverImpl. discoverImpl picks SDKs, runs the command built by
 * jupyterListTargetedCommandLine for each, parses the output lines into DiscoveredServer values
 * and keeps those that answer HTTP. The new set replaces oldDiscoveredServers, and its differences
 * from the previous set are published on JUPYTER_SERVER_DISCOVERY_TOPIC.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.target.FullPathOnTarget
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.isPersistent
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.notebooks.core.ResettingPeriodicalRunner
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.containers.SmartHashSet
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.sdkSeemsValid
import com.jetbrains.python.sdk.targetEnvConfiguration
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.Charset
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.impl.client.HttpClients
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.management.DiscoveredServer

@Service(Service.Level.PROJECT)
class JupyterServerDiscoverer(private val project: Project) {
  /**
   * Null until the first discovery finishes, so on the first run every server found counts as
   * newly discovered.
   */
  private val oldDiscoveredServers: AtomicReference<Set<DiscoveredServer>?> = AtomicReference<Set<DiscoveredServer>?>(null)

  private val scheduler = ResettingPeriodicalRunner.create(NotebookDisposable.forProject(project)) { discoverImpl() }

  suspend fun discover(): Collection<DiscoveredServer> {
    // Runs scheduler.invoke inside the runner's own coroutine scope rather than the caller's
    // context.
    return withContext(scheduler.scope.coroutineContext) {
      scheduler.invoke()
    }
  }

  @TestOnly
  fun setUpdateTimeout(duration: Duration) {
    scheduler.tickerPeriodMs = duration.toMillis()
  }

  private suspend fun discoverImpl(): Collection<DiscoveredServer> {
    return withContext(Dispatchers.IO) {
      // Takes the project SDK and every module SDK and drops nulls, invalid SDKs and
      // non-persistent targets. distinctBy keeps only the first SDK per target configuration, so
      // three modules sharing one target run the commands once.
      val sdksWithDifferentTargets = (sequenceOf(project.pythonSdk) + ModuleManager.getInstance(project).modules.asSequence().map { it.pythonSdk })
        .filterNotNull()
        .filter { it.sdkSeemsValid && it.targetEnvConfiguration.isPersistent }
        .distinctBy { it.targetEnvConfiguration }
        .toList()

      // A set, so a server reported by both commands or by several SDKs is kept once when the
      // DiscoveredServer values are equal.
      val actualServers = SmartHashSet<DiscoveredServer>()

      for (sdk in sdksWithDifferentTargets) {
        val charset = Charset.defaultCharset()
        val progressIndicator = EmptyProgressIndicator()

        // Runs the command once for each argument and merges both results.
        for (jupyterModuleArgument in listOf("notebook", "server")) {
          actualServers.addAll(getConnectionsData(progressIndicator, sdk, jupyterModuleArgument, charset))
        }
      }

      // getAndSet swaps in the new set in one atomic step. With previous {A, B} and actual {B, C},
      // listeners get discovered {C} and shutdown {A}.
      val previous = oldDiscoveredServers.getAndSet(actualServers) ?: emptySet()

      val addedServers = actualServers - previous
      if (addedServers.isNotEmpty()) {
        project.messageBus.syncPublisher(JUPYTER_SERVER_DISCOVERY_TOPIC).discovered(addedServers)
      }

      val goneServers = previous - actualServers
      if (goneServers.isNotEmpty()) {
        project.messageBus.syncPublisher(JUPYTER_SERVER_DISCOVERY_TOPIC).shutdown(goneServers)
      }

      actualServers
    }
  }

  private fun getConnectionsData(progressIndicator: ProgressIndicator,
                                 sdk: Sdk,
                                 jupyterModuleArgument: String,
                                 charset: Charset): Collection<DiscoveredServer> {
    val targetEnvConfiguration = sdk.targetEnvConfiguration
    // A null target configuration means a local SDK; such servers later get Local server paths.
    val targetRequest = targetEnvConfiguration?.createEnvironmentRequest(project) ?: LocalTargetEnvironmentRequest()

    val (environment, commandLine) = jupyterListTargetedCommandLine(targetRequest, progressIndicator, sdk, jupyterModuleArgument)
    return try {
      val process = environment.createProcess(commandLine, progressIndicator)
      val handler = CapturingProcessHandler(process,
                                            charset,
                                            commandLine.getCommandPresentation(environment))
      // Waits at most 5000 ms; the true argument destroys the process on timeout, and only the
      // output captured so far is parsed.
      val processOutput = handler.runProcess(5000, true)
      getConnections(targetEnvConfiguration, processOutput).filter { isServerReallyAvailable(it) }
    }
    catch (err: Exception) {
      // Only I/O and execution failures are logged, and they yield no servers for this SDK and
      // argument. Any other exception propagates and ends the whole discovery.
      if (err is IOException || err is ExecutionException) {
        Logger.getInstance(JupyterServerDiscoverer::class.java).warn("Failed to get running Jupyter servers using SDK $sdk", err)
        emptyList()
      }
      else {
        throw err
      }
    }
  }

  // Any HTTP answer counts as available; a server that cannot be reached does not.
  private fun isServerReallyAvailable(server: DiscoveredServer): Boolean = try {
    // Both the response and the client are closed by use before the result is returned.
    HttpClients.createDefault().use { client -> client.execute(HttpGet(server.targetUri)).use { true } }
  }
  catch (e: IOException) {
    false
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterServerDiscoverer {
      return project.getService(JupyterServerDiscoverer::class.java)
    }

    @VisibleForTesting
    fun getConnections(
      targetEnvConfiguration: TargetEnvironmentConfiguration?,
      processOutput: ProcessOutput,
    ): Collection<DiscoveredServer> {
      return processOutput.stdoutLines
        .mapNotNull { line -> getConnectionParameters(targetEnvConfiguration, line) }
    }

    private fun getConnectionParameters(targetEnvConfiguration: TargetEnvironmentConfiguration?, line: String): DiscoveredServer? {
      val (url, serverPathStr) = line.split(" :: ").takeIf { it.size == 2 } ?: return null
      val uri = try {
        URI(url)
      }
      catch (ignored: URISyntaxException) {
        return null
      }

      // Only http and https URLs become servers.
      if (uri.scheme != "http" && uri.scheme != "https") {
        return null
      }
      // The token query parameter feeds the auth handler; with no such parameter, token is null.
      val queryParams = URLEncodedUtils.parse(uri.query, Charsets.UTF_8)
      val token = queryParams
        .firstOrNull { it.name == "token" }
        ?.value

      // The same path string is read as a local path without a target and as a full path on the
      // target otherwise.
      val serverPath: JupyterConnectionParameters.ServerPath = if (targetEnvConfiguration == null) {
        JupyterConnectionParameters.ServerPath.Local(Path.of(serverPathStr))
      }
      else {
        JupyterConnectionParameters.ServerPath.Targeted(targetEnvConfiguration, FullPathOnTarget(serverPathStr))
      }

      val targetUri = URIBuilder(uri).setPath(uri.path.trimEnd('/')).setCustomQuery(null).build()

      return DiscoveredServer(targetUri, JupyterNotebookAuthHandler(token), serverPath)
    }
  }
}
