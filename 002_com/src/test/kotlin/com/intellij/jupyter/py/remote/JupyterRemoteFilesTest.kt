/*
 * Starts a JupyterLocalServer on a temp directory once for the whole class, registers it as a
 * remote server in one shared project, and tests remote files against that live server. A file is
 * fetched by registering a JupyterRemotePath, made of the authority and a server-relative path,
 * with JupyterRemoteFileSystem, which copies it under the local root's files folder. Modules,
 * settings and tree nodes are then checked, with waitFor polling for work that finishes later.
 * Served files, the local root and the project are shared by all tests, so several tests put back
 * what they change, such as the content of sub/a.py or the local root. An empty
 * SwingUtilities.invokeAndWait lets work already queued on the UI thread finish before the checks.
 */
package com.intellij.jupyter.py.remote

import com.intellij.jupyter.py.connections.management.JupyterLocalServer
import com.intellij.jupyter.py.remote.modules.JupyterRemoteEphemeralModuleManager
import com.intellij.jupyter.py.ui.remote.JupyterRemoteAuthorityNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteFileNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.pom.Navigatable
import com.intellij.refactoring.rename.RenameHandler
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.execution.runConfiguration.JupyterServerRunConfigurationModulesProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.host.Host

/** Remote files of a real Jupyter server: local copies, the temporary module per server, reconnect, local root changes, the server's nodes, reload and rename. */
class JupyterRemoteFilesTest {
  @Test
  fun `a remote file is copied under the local root and gets the server's temporary module`() {
    val fs = JupyterRemoteFileSystem.getInstance()
    // Registering the path fetches sub/a.py, which start() wrote with the content print(1).
    val file = fs.registerFile(JupyterRemotePath(authority, "sub/a.py"))
    assertEquals(localRoot.resolve("files"), fs.getLocalFileRoot())
    assertEquals("print(1)\n", String(file.contentsToByteArray()))
    assertTrue(file.toNioPath().startsWith(localRoot.resolve("files")))
    // A name with a space is fetched with the same content as on the server, and the file is then
    // deleted so it doesn't stay among the served files.
    Files.writeString(served.resolve("sub/my notes.py"), "print(3)\n")
    assertEquals("print(3)\n", String(fs.registerFile(JupyterRemotePath(authority, "sub/my notes.py")).contentsToByteArray()))
    Files.delete(served.resolve("sub/my notes.py"))

    // The temporary module is named jupyter-remote- plus the authority; waitFor polls until the
    // copied file belongs to it.
    val module = waitFor { ProjectFileIndex.getInstance(project).getModuleForFile(file)?.takeIf { it.name == "jupyter-remote-$authority" } }
    // The temporary module's connection parameters are the settings added in start().
    assertEquals(settings, JupyterConnectionParametersSettings.getInstance(project).getConnectionParametersForModule(module))
    val offered = JupyterServerRunConfigurationModulesProvider.EP_NAME.extensionList.single().getModules(project)
    // Only the project's own module is offered to server run configurations, not the temporary
    // one.
    assertEquals(listOf(project.name), offered.map(Module::name))

    // A new local root drops the copies and the module, which the next file of the server brings back.
    JupyterRemoteLocalRootManager.updateLocalRoot(Files.createTempDirectory("jupyter-remote-root2"))
    // After the local root changes, the old copy's remote path no longer resolves.
    assertNull(fs.findFileByPath(file.remotePath))
    // Lets the queued UI work run, after which the module is disposed.
    SwingUtilities.invokeAndWait {}
    assertTrue(module.isDisposed)
    fs.registerFile(JupyterRemotePath(authority, "sub/a.py"))
    waitFor { ModuleManager.getInstance(project).findModuleByName("jupyter-remote-$authority") }
    // Puts the class's local root back for the other tests.
    JupyterRemoteLocalRootManager.updateLocalRoot(localRoot)
    SwingUtilities.invokeAndWait {}
  }

  @Test
  fun `reconnect is offered on a server's root only and registers the server again`() {
    val fs = JupyterRemoteFileSystem.getInstance()
    val file = fs.registerFile(JupyterRemotePath(authority, "sub/a.py"))
    // The empty path stands for the server's root.
    val root = fs.findFileByPath(JupyterRemotePath(authority, ""))!!
    val module = waitFor { ModuleManager.getInstance(project).findModuleByName("jupyter-remote-$authority") }
    val reconnect = ActionManager.getInstance().getAction("ReconnectToRemoteJupyterAction")!!
    // Reconnect is not performed when the data context points at a file inside the server.
    assertFalse(Host.runAction(reconnect, Host.dataContext(project, file)))

    // Actions run on the UI thread, as in the IDE.
    var performed = false
    SwingUtilities.invokeAndWait { performed = Host.runAction(reconnect, Host.dataContext(project, root)) }
    assertTrue(performed)
    // Lets the work queued by reconnect finish before the checks.
    SwingUtilities.invokeAndWait {}
    // After reconnect the authority keeps the same settings, the old copies are gone, and the
    // temporary module is disposed and no longer registered.
    assertEquals(settings, JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(authority))
    assertNull(fs.findFileByPath(file.remotePath))
    assertTrue(module.isDisposed)
    assertFalse(JupyterRemoteEphemeralModuleManager.getInstance(project).isModuleRegistered(module))
  }

  @Test
  fun `a server's root node lists the server once it answers, and reload reads the selected files again`() {
    val rootNode = JupyterRemoteAuthorityNode(project, JupyterRemotePath(authority, ""), null)
    // A new node has only a loading child until the server answers.
    assertTrue(rootNode.getChildren().single() is JupyterRemoteLoadingNode)
    // takeIf turns false into null, so waitFor keeps polling until the node finds the server
    // reachable.
    waitFor { rootNode.isReachable().takeIf { it } }
    val folder = rootNode.getChildren().filterIsInstance<JupyterRemoteCompositeNode>().single()
    assertEquals("sub", folder.presentation.presentableText)
    val fileNode = folder.getChildren().single() as JupyterRemoteNode
    assertEquals(JupyterRemotePath(authority, "sub/a.py"), fileNode.remotePath)

    val deadSettings = ConfiguredServerJupyterModuleConnectionSettings(URI("http://127.0.0.1:1"), JupyterNotebookAuthHandler(null))
    JupyterConnectionParametersSettings.getInstance(project).addRemoteServer(deadSettings)
    val deadNode = JupyterRemoteAuthorityNode(project, JupyterRemotePath("127.0.0.1:1", ""), null)
    deadNode.getChildren()
    // Once its check fails the node becomes a leaf, and its text reads the authority, a space and
    // "unreachable".
    waitFor { deadNode.isAlwaysLeaf().takeIf { it } }
    assertEquals(listOf("127.0.0.1:1", " ", "unreachable"), deadNode.presentation.coloredText.map { it.text })
    // Removed again so other tests don't see a second server in the settings.
    JupyterConnectionParametersSettings.getInstance(project).removeRemoteServer(deadSettings)

    val file = JupyterRemoteFileSystem.getInstance().registerFile(fileNode.remotePath)
    // The server's copy changes after the local copy was fetched, so only a reload can bring in
    // print(2).
    Files.writeString(served.resolve("sub/a.py"), "print(2)\n")
    val reload = ActionManager.getInstance().getAction("ReloadFileFromServerAction")!!
    // Reload is refused when the selection holds the unreachable node, and when it holds a file
    // that isn't Navigatable; it runs when both selected items are nodes of the live server.
    assertFalse(Host.runAction(reload, context(rootNode, deadNode)))
    assertFalse(Host.runAction(reload, context(fileNode, file)))
    assertTrue(Host.runAction(reload, context(rootNode, fileNode)))
    assertEquals("print(2)\n", String(file.contentsToByteArray()))
    // Restores the content that the other tests expect from sub/a.py.
    Files.writeString(served.resolve("sub/a.py"), "print(1)\n")
  }

  @Test
  fun `rename of a remote node renames the file on the server, and an opened file's copy too`() {
    Files.writeString(served.resolve("b.txt"), "b")
    Files.writeString(served.resolve("c.txt"), "c")
    val fs = JupyterRemoteFileSystem.getInstance()
    val opened = fs.registerFile(JupyterRemotePath(authority, "c.txt"))
    // The single rename handler that is available for a remote file node; it is not offered on the
    // data context of an opened file.
    val handler = ExtensionPointName<RenameHandler>("com.intellij.renameHandler").extensionList
      .single { it.isAvailableOnDataContext(context(JupyterRemoteFileNode(project, JupyterRemotePath(authority, "b.txt"), null))) }
    assertFalse(handler.isAvailableOnDataContext(Host.dataContext(project, opened)))
    // Queues the two new names, in the order of the two renames that follow.
    DialogWrapper.answers += listOf("b2.txt", "c2.txt")
    for (name in listOf("b.txt", "c.txt")) {
      handler.invoke(project, emptyArray(), context(JupyterRemoteFileNode(project, JupyterRemotePath(authority, name), null)))
    }
    // Entries starting with a dot are filtered out, and sub is still there from start().
    assertEquals(listOf("b2.txt", "c2.txt", "sub"), Files.list(served).use { s -> s.map { it.fileName.toString() }.filter { !it.startsWith(".") }.sorted().toList() })
    // The opened file's old path no longer resolves, and its new path gives the same content.
    assertNull(fs.findFileByPath(opened.remotePath))
    assertEquals("c", String(fs.findFileByPath(JupyterRemotePath(authority, "c2.txt"))!!.contentsToByteArray()))
  }

  /**
   * NAVIGATABLE is the first selected item, and NAVIGATABLE_ARRAY is given only when every item is
   * Navigatable; for (fileNode, file) the filter keeps 1 of 2 items, so the array is null.
   */
  private fun context(vararg selected: Any) = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.NAVIGATABLE.name -> selected.first()
      CommonDataKeys.NAVIGATABLE_ARRAY.name -> selected.filterIsInstance<Navigatable>().toTypedArray<Navigatable>().takeIf { it.size == selected.size }
      else -> null
    }
  }

  /**
   * Calls probe every 100 ms until it gives a non-null value and returns it; after 30 s, check
   * throws IllegalStateException with the message "timed out".
   */
  private fun <T : Any> waitFor(probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
      probe()?.let { return it }
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(100)
    }
  }

  /**
   * Class-wide state, set once in start() before any test and released in stop(); a lateinit field
   * throws if it is read before start() runs.
   */
  companion object {
    private const val TOKEN = "remote-files-token"
    private lateinit var server: JupyterLocalServer
    private lateinit var project: Project
    private lateinit var localRoot: Path
    private lateinit var served: Path
    private lateinit var settings: ConfiguredServerJupyterModuleConnectionSettings
    /**
     * A getter, so it always reads the port of the running server.
     */
    private val authority get() = "127.0.0.1:${server.port}"

    @JvmStatic
    @BeforeAll
    fun start() {
      served = Files.createTempDirectory("jupyter-remote-served")
      Files.createDirectories(served.resolve("sub"))
      Files.writeString(served.resolve("sub/a.py"), "print(1)\n")
      server = JupyterLocalServer(served, TOKEN)
      localRoot = Files.createTempDirectory("jupyter-remote-root")
      // Set before any file is registered; the tests expect copies under localRoot/files.
      JupyterRemoteLocalRootManager.updateLocalRoot(localRoot)
      project = Host.openProject(Files.createTempDirectory("jupyter-remote-project").toString())
      // Uses the same token the server was started with.
      settings = ConfiguredServerJupyterModuleConnectionSettings(URI("http://$authority"), JupyterNotebookAuthHandler(TOKEN))
      JupyterConnectionParametersSettings.getInstance(project).addRemoteServer(settings)
    }

    @JvmStatic
    @AfterAll
    fun stop() {
      // Closes the project before the server it is connected to.
      Host.closeProject(project)
      server.close()
    }
  }
}
