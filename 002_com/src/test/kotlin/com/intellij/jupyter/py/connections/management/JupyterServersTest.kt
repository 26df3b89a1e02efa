/*
 * Runs discovery, add-by-URL, module binding and managed start and stop against real Jupyter
 * servers on loopback. One server and one project, created once in the companion's start(), serve
 * every test; tests that need another server start their own JupyterLocalServer and close it.
 * Managed servers start asynchronously, so tests poll with waitFor until an execution reaches
 * JupyterServerStarted or JupyterServerFinished, and confirm a stop by contentsStatus returning
 * -1. The folder test disposes every module after the first, so later tests still find a single
 * module.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.py.remote.VerifyJupyterUrlError
import com.intellij.jupyter.py.remote.verifyJupyterUrl
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.jupyter.core.jupyter.editor.getJupyterManagedServerConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.python.sdk.getBasePath
import java.net.URI
import javax.swing.JLabel
import javax.swing.JList
import org.jetbrains.plugins.notebooks.jupyter.connections.MinimalPythonSdkUtil
import org.jetbrains.plugins.notebooks.jupyter.connections.configuration.PySdkListCellRendererProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.filecontentsapi.getFileNode
import org.jetbrains.plugins.notebooks.jupyter.connections.management.DiscoveredServer
import org.jetbrains.plugins.notebooks.jupyter.connections.management.JupyterServerListener
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarted
import org.jetbrains.plugins.notebooks.jupyter.server.ui.getOrCreateJupyterToolWindow
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.host.Host

/** Discovery, add-by-URL and managed start/stop against real Jupyter servers on loopback. */
class JupyterServersTest {
  @Test
  fun `discovery publishes the servers that come and go`() {
    val added = mutableListOf<DiscoveredServer>()
    val gone = mutableListOf<DiscoveredServer>()
    // The connection is disposed with the project; the listener collects every set published as
    // discovered or shut down.
    project.messageBus.connect(project).subscribe(JUPYTER_SERVER_DISCOVERY_TOPIC, object : JupyterServerListener {
      override fun discovered(servers: Set<DiscoveredServer>) { added += servers }
      override fun shutdown(servers: Set<DiscoveredServer>) { gone += servers }
    })
    val discoverer = JupyterServerDiscoverer.getInstance(project)
    val other = JupyterLocalServer(Files.createTempDirectory("jupyter-other"), "other-token")
    // discover() lists all running servers, the shared one included, so the new one is picked by
    // port; its token and real folder must come back from the listing.
    val found = runBlocking { discoverer.discover() }.first { it.targetUri.port == other.port }
    assertEquals(JupyterNotebookAuthHandler("other-token"), found.authHandler)
    // The temporary path is resolved with toRealPath so it can equal the path the server reports.
    assertEquals(JupyterConnectionParameters.ServerPath.Local(other.folder.toRealPath()), found.serverPath)
    assertTrue(found in added)
    assertTrue(runBlocking { discoverer.discover() }.any { it.targetUri.port == server.port })

    // After the server stops, the next discover() call must publish it through shutdown.
    other.close()
    runBlocking { discoverer.discover() }
    assertTrue(found in gone)
  }

  @Test
  fun `list lines other than http url and path are dropped, the first token wins`() {
    // Lines of "url :: path". Expected: the header, the ftp line and the line with a third "::"
    // field are dropped; query and trailing slash are cut from each URI; of two tokens the first
    // is kept, and a URL without one gives a null token.
    val output = ProcessOutput("""
      Currently running servers:
      http://127.0.0.1:8890/?token=a&token=b :: /srv/one
      ftp://127.0.0.1:8891/ :: /srv/two
      http://127.0.0.1:8892/ :: /srv/three :: extra
      https://example.invalid:8893/lab/?x=1 :: /srv/four
    """.trimIndent(), "", 0, false)
    val servers = JupyterServerDiscoverer.getConnections(null, output).toList()
    assertEquals(listOf(URI("http://127.0.0.1:8890"), URI("https://example.invalid:8893/lab")), servers.map { it.targetUri })
    assertEquals(listOf("a", null), servers.map { it.authHandler.token })
  }

  @Test
  fun `adding a server by url checks it, and a local one binds the project module`() {
    // Surrounding spaces, a missing scheme, the /tree path and the token are all accepted; the
    // resulting URI keeps only http, host and port.
    val settings = runBlocking { verifyJupyterUrl("  127.0.0.1:${server.port}/tree?token=$TOKEN ") }
    assertEquals(URI("http://127.0.0.1:${server.port}"), settings.uri)

    val wrongToken = assertThrows<VerifyJupyterUrlError> { runBlocking { verifyJupyterUrl("http://127.0.0.1:${server.port}/?token=wrong") } }
    // A wrong token must fail with the server's 403 status in the message; blank input and an ftp
    // URL must fail too.
    assertTrue(wrongToken.message!!.startsWith("The server answered 403"), wrongToken.message)
    assertThrows<VerifyJupyterUrlError> { runBlocking { verifyJupyterUrl(" ") } }
    assertThrows<VerifyJupyterUrlError> { runBlocking { verifyJupyterUrl("ftp://127.0.0.1:${server.port}/") } }

    runBlocking { JupyterServerUtils.addJupyterConnection(project, settings) }
    val module = ModuleManager.getInstance(project).modules.single()
    // This server serves the project folder, so its settings are stored for the project's only
    // module with autoConfigure set.
    assertEquals(settings.copy(autoConfigure = true), JupyterConnectionParametersSettings.getInstance(project).getConnectionParametersForModule(module))

    val remote = ConfiguredServerJupyterModuleConnectionSettings(URI("http://127.0.0.1:1"), JupyterNotebookAuthHandler(null))
    runBlocking { JupyterServerUtils.addJupyterConnection(project, remote) }
    assertEquals(remote, JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority("127.0.0.1:1"))
  }

  @Test
  fun `a running server of another folder binds the module of that folder, its files' module even within the project's`() {
    // A folder inside the project's, named as the project's module.
    val other = JupyterLocalServer(Files.createDirectories(folder.resolve("other").resolve(folder.fileName)), "b-token")
    val modules = ModuleManager.getInstance(project)
    try {
      val settings = ConfiguredServerJupyterModuleConnectionSettings(URI("http://127.0.0.1:${other.port}"), JupyterNotebookAuthHandler("b-token"))
      runBlocking { JupyterServerUtils.addJupyterConnection(project, settings) }
      // Collects every module now bound to these settings; exactly one, based at the other
      // server's folder, is expected.
      val bound = modules.modules.filter { JupyterConnectionParametersSettings.getInstance(project).getConnectionParametersForModule(it) == settings.copy(autoConfigure = true) }
      assertEquals(listOf(other.folder.toString()), bound.map { getBasePath(it) })
      // A file inside the other folder must resolve, through the start action's event, to that
      // same module, although the file is also under the project folder.
      val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(other.folder.resolve("b.txt"), "").toString())
      val event = AnActionEvent(Host.dataContext(project, file), ActionManager.getInstance().getAction("JupyterStartServerAction")!!.templatePresentation.clone(), "MainMenu")
      assertEquals(bound, listOfNotNull(event.getJupyterManagedServerConfiguration()?.module))
    }
    finally {
      other.close()
      // Disposes every module after the first, so later tests again get one module from
      // modules.single().
      modules.modules.drop(1).forEach { modules.disposeModule(it) }
    }
  }

  @Test
  fun `start and stop actions run a managed server with its log tab`() {
    // data.txt was written in start(), so the file exists for the data context.
    val context = Host.dataContext(project, LocalFileSystem.getInstance().findFileByPath(folder.resolve("data.txt").toString()))
    val start = ActionManager.getInstance().getAction("JupyterStartServerAction")!!
    val stop = ActionManager.getInstance().getAction("JupyterStopServerAction")!!
    // Stop is refused while no managed server runs for this folder; after start succeeds, a second
    // start is refused.
    assertFalse(Host.runAction(stop, context))
    assertTrue(Host.runAction(start, context))

    val configuration = JupyterManagedServerConfiguration(ModuleManager.getInstance(project).modules.single(), folder.toString(), folder.toString())
    // The configuration is built with the project module and the folder as both paths to look up
    // the running execution.
    val execution = JupyterServerService.getInstance().getCurrentExecution(configuration)!!
    val started = waitFor { execution.state as? JupyterServerStarted }
    // Reading the root listing through the server's file contents API checks that the started
    // server answers.
    getFileNode(JupyterServers.getInstance().getServer(started.connectionParameters).client.fileContentsApi, "/", false)
    assertEquals(folder.toRealPath(), (started.connectionParameters.serverPath as JupyterConnectionParameters.ServerPath.Local).path.toRealPath())
    // The log tab is titled "Jupyter Server: " followed by the folder path.
    assertNotNull(getOrCreateJupyterToolWindow(project).contentManager.findContent("Jupyter Server: $folder"))
    assertFalse(Host.runAction(start, context))

    assertTrue(Host.runAction(stop, context))
    waitFor { execution.state.takeIf { it == JupyterServerFinished } }
    // After the stop, nothing answers on the server's URI; contentsStatus gives -1 only on an
    // IOException.
    assertEquals(-1, JupyterLocalServer.contentsStatus(started.connectionParameters.location.uri, null))
  }

  @Test
  fun `the add server dialog starts a managed server in the module's folder`() {
    // The dialog is answered with OK, and the answer is reset in finally even if the action
    // throws.
    DialogWrapper.answer = DialogWrapper.OK_EXIT_CODE
    try {
      assertTrue(Host.runAction(ActionManager.getInstance().getAction("AddRemoteJupyter")!!, Host.dataContext(project, null)))
    }
    finally {
      DialogWrapper.answer = null
    }
    val module = ModuleManager.getInstance(project).modules.single()
    val configuration = JupyterManagedServerConfiguration(module, folder.toString(), folder.toString())
    // The dialog starts the server asynchronously, so the execution itself is polled for, then its
    // state.
    val execution = waitFor { JupyterServerService.getInstance().getCurrentExecution(configuration) }
    val started = waitFor { execution.state as? JupyterServerStarted }
    // The module must be bound to settings of the extended managed-server kind.
    assertTrue(JupyterConnectionParametersSettings.getInstance(project).getConnectionParametersForModule(module) is ExtendedManagedServerJupyterModuleConnectionSettings)
    // The file actions see the dialog's server: start is disabled, stop stops it.
    val context = Host.dataContext(project, LocalFileSystem.getInstance().findFileByPath(folder.resolve("data.txt").toString()))
    assertFalse(Host.runAction(ActionManager.getInstance().getAction("JupyterStartServerAction")!!, context))
    assertTrue(Host.runAction(ActionManager.getInstance().getAction("JupyterStopServerAction")!!, context))
    waitFor { execution.state.takeIf { it == JupyterServerFinished } }
    assertEquals(-1, JupyterLocalServer.contentsStatus(started.connectionParameters.location.uri, null))
  }

  @Test
  fun `the SDK bridge and the SDK list renderer see the project's interpreter`() {
    val sdks = MinimalPythonSdkUtil.getInstance()
    val sdk = sdks.pythonSdkOf(project)!!
    // start() set host.python.sdk to JUPYTER_PYTHON before opening the project, and the project's
    // SDK must have that home path; lookups by name and by path must find it again.
    assertEquals(JUPYTER_PYTHON, sdk.homePath)
    assertEquals(JUPYTER_PYTHON, sdks.findSdkByKey(sdk.name)?.homePath)
    assertEquals(sdk.name, sdks.findSdkByPath(JUPYTER_PYTHON)?.name)
    // The renderer comes from the single extension under this point name; the project's
    // interpreter is labelled "Project default (name)".
    val renderer = ExtensionPointName<PySdkListCellRendererProvider>("org.jetbrains.plugins.notebooks.pySdkListCellRendererProvider")
      .extensionList.single().getRenderer(sdk)
    val label = renderer.getListCellRendererComponent(JList(), sdk, 0, false, false) as JLabel
    assertEquals("Project default (${sdk.name})", label.text)
  }

  /**
   * Calls probe every 200 ms until it returns non-null and returns that value; once 60 seconds
   * have passed, check throws "timed out".
   */
  private fun <T : Any> waitFor(probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + 60_000
    while (true) {
      probe()?.let { return it }
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(200)
    }
  }

  companion object {
    private const val TOKEN = "servers-test-token"
    private lateinit var folder: Path
    private lateinit var server: JupyterLocalServer
    private lateinit var project: Project

    @JvmStatic
    @BeforeAll
    fun start() {
      // Set before the project opens; the SDK test expects the project's interpreter to have this
      // home path.
      System.setProperty("host.python.sdk", JUPYTER_PYTHON)
      // Resolved with toRealPath so paths compare equal with those the server and discovery
      // report.
      folder = Files.createTempDirectory("jupyter-servers").toRealPath()
      // Gives the file actions an existing file in the project folder.
      Files.writeString(folder.resolve("data.txt"), "1,2\n")
      server = JupyterLocalServer(folder, TOKEN)
      project = Host.openProject(folder.toString())
    }

    @JvmStatic
    @AfterAll
    fun stop() {
      // The project is closed before the server it may be connected to is stopped.
      Host.closeProject(project)
      server.close()
    }
  }
}
