/*
 * Runs the Docker actions from the IDE action manager against engines obtained from DockerEngines.
 * A test creates an engine and a matching remote server, and selects a node by its "server/id"
 * path. It then runs an action with a project data context and inspects the engine's images,
 * containers and exec calls. Dialog input comes from the DialogWrapper.answers queue, and some
 * tests wait for that queue to drain. close empties the queue and closes the project after every
 * test.
 */
package com.intellij.docker

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.docker.action.CreateTerminalAction
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.util.ServerRuntimeException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.docker.DockerEngine
import standin.docker.DockerEngines
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** The Docker actions as the Services view runs them on a selected node, against stand-in engines. */
class DockerActionsTest {
  @TempDir lateinit var folder: Path
  /**
   * It is lazy because folder is injected after construction, and the project opens on first
   * access, which close also triggers.
   */
  private val project: Project by lazy { Host.openProject(folder.toString()) }

  internal companion object {
    /**
     * The counter lives in the companion, so every server() call in the class gets a new name and
     * servers from different tests never share one.
     */
    private var serial = 0

    /** A fresh engine, and a Docker server in the IDE pointing at it. */
    fun server(): Pair<String, DockerEngine> {
      val name = "engine${++serial}"
      // The server is registered under the same name the engine is fetched by, which ties the two
      // together.
      RemoteServersManager.getInstance().run { addServer(createServer(DockerCloudType.getInstance(), name, "standin://$name")) }
      return name to DockerEngines.get(name)
    }
  }

  private fun waitFor(condition: () -> Boolean) {
    // Polls up to 250 times at 20 ms, about five seconds, then asserts once more so a timeout
    // fails the test.
    repeat(250) { if (condition()) return; Thread.sleep(20) }
    assertTrue(condition())
  }

  @AfterEach
  fun close() {
    // Otherwise answers left over from a failed test would reach the dialogs of the next one.
    DialogWrapper.answers.clear()
    Host.closeProject(project)
  }

  private fun run(actionId: String, node: String): Boolean {
    // The selection sets the node that the action then runs on.
    RemoteServersDeploymentManager.getInstance(project).select(node)
    return Host.runAction(ActionManager.getInstance().getAction(actionId)!!, Host.dataContext(project, null))
  }

  @Test
  fun `commit makes an image with the typed name and tag, and refuses a bad name, on threads that end with the program`() {
    val (server, engine) = server()
    engine.addImage("sha256:base", "base:1")
    engine.addContainer("c1", "web", "sha256:base")
    // Takes a snapshot of the live non-daemon threads; a new one left by the commit would keep the
    // JVM from exiting.
    val nonDaemon = { Thread.getAllStackTraces().keys.filterNot { it.isDaemon }.toSet() }
    val before = nonDaemon()

    DialogWrapper.answers += "registry/app:1.0"
    assertTrue(run("Docker.RemoteServers.CommitContainer", "$server/c1"))
    // the start's wait before it closes the project
    Host.awaitBackgroundWork(project)
    assertEquals(emptySet<Thread>(), nonDaemon() - before)
    // The committed image takes the container's image as its parent.
    assertEquals("sha256:base", engine.findImage("registry/app:1.0")?.get("ParentId"))

    DialogWrapper.answers += "bad//name"
    // The name is invalid, so waiting for the answer queue to drain is the only sync point, and
    // the image count stays 2: base plus the first commit.
    run("Docker.RemoteServers.CommitContainer", "$server/c1")
    waitFor { DialogWrapper.answers.isEmpty() }
    assertEquals(2, engine.images.size)
  }

  @Test
  fun `a container removed after listing opens no commit dialog, and the next container's does`() {
    val (server, engine) = server()
    engine.addImage("sha256:base", "base:1")
    engine.addContainer("c1", "web", "sha256:base")
    engine.addContainer("c2", "gone", "sha256:base")
    RemoteServersDeploymentManager.getInstance(project).select("$server/c2")
    // The container disappears after selection, and no answer is queued yet; the answer added next
    // has to reach c1's commit.
    engine.containers.removeIf { it["Id"] == "c2" }
    assertTrue(Host.runAction(ActionManager.getInstance().getAction("Docker.RemoteServers.CommitContainer")!!, Host.dataContext(project, null)))

    DialogWrapper.answers += "after:1"
    assertTrue(run("Docker.RemoteServers.CommitContainer", "$server/c1"))
    waitFor { engine.findImage("after:1") != null }
  }

  @Test
  fun `terminal numbers its tabs and runs bash or sh, only in running containers`() {
    val (server, engine) = server()
    engine.addContainer("c1", "web", "sha256:x")
    engine.addContainer("c2", "stopped", "sha256:x", running = false)

    assertTrue(run("Docker.RemoteServers.CreateTerminal", "$server/c1"))
    assertTrue(run("Docker.RemoteServers.CreateTerminal", "$server/c1"))
    // Both terminals run the same command in c1, a shell line that uses /bin/bash when it exists
    // and falls back to /bin/sh.
    assertEquals(listOf("c1" to listOf("/bin/sh", "-c", "[ -e /bin/bash ] && (/bin/bash || exit 0) || /bin/sh")), engine.execs.distinct())
    // distinct above merges the two identical calls, and the raw count confirms both ran.
    assertEquals(2, engine.execs.size)
    // The runtime of the selected node also owns the terminal tabs, numbered per opening.
    val runtime = RemoteServersDeploymentManager.getInstance(project).nodeSelector.selectedNode!!.deployment.runtime as DockerApplicationRuntime
    val titles = runtime.getTabManager(project).contentManager.contents.map { it.displayName }
    assertTrue(titles.containsAll(listOf("Terminal (1)", "Terminal (2)")), titles.toString())

    // For a stopped container, the action returns false and no exec reaches the engine.
    assertFalse(run("Docker.RemoteServers.CreateTerminal", "$server/c2"))
    assertEquals(2, engine.execs.size)

    engine.findContainer("c1")!!["State"] = "exited"
    // After c1 is marked exited, a direct exec fails through its future: the ExecutionException
    // wraps a ServerRuntimeException saying the container is not running.
    val failure = assertThrows(ExecutionException::class.java) { runtime.exec("/bin/sh").get(5, TimeUnit.SECONDS) }.cause
    assertTrue(failure is ServerRuntimeException && failure.message!!.contains("is not running"), failure.toString())
  }

  @Test
  fun `transfer saves the image on one engine and loads it on the other, registry port kept`() {
    val (source, sourceEngine) = server()
    val (target, targetEngine) = server()
    // An image tag with a registry host and port, which must stay unchanged on the target.
    sourceEngine.addImage("sha256:abc", "host:5000/app:1.0")
    sourceEngine.addImage("sha256:def", "plain:latest")

    // The target server's name answers the dialog that asks where to transfer.
    DialogWrapper.answers += target
    assertTrue(run("Docker.RemoteServers.TransferImage", "$source/sha256:abc"))
    assertEquals("sha256:abc", targetEngine.findImage("host:5000/app:1.0")?.get("Id"))
    assertTrue(HostLog.events.any { it.contains("Image host:5000/app:1.0 transferred from $source to $target") })
    // The selected node is still the image sha256:abc.
    assertEquals("sha256:abc", RemoteServersDeploymentManager.getInstance(project).nodeSelector.selectedNode?.deployment?.name)

    // No target is queued for this second transfer, so nothing new reaches the target engine.
    run("Docker.RemoteServers.TransferImage", "$source/sha256:def")
    assertEquals(1, targetEngine.images.size)
  }
}
