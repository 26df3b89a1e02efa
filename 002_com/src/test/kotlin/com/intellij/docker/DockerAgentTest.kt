/*
 * Tests the Docker agent against a DockerEngine that each test fills itself. The tests cover
 * cached listings and image lookup, how agent tasks turn engine errors into messages, a container
 * recreate that fails, the order in which volumes are deleted, and how compose services are
 * registered and resolved. Each agent is connected through agent(), whose callback appends every
 * reported error to errors, and the listing test asserts that this list stays empty. deployments()
 * drives DockerServerRuntimeInstance.computeDeployments with a callback that collects the runtimes
 * it receives, and the volume test takes the volume runtimes and their agent from those.
 */
package com.intellij.docker

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.exception.DockerException
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.exception.NotModifiedException
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.delete.helper.DockerAbstractDependenciesResolver.DeleteQueueComputer
import com.intellij.docker.agent.delete.helper.DockerVolumeDependenciesResolver
import com.intellij.docker.agent.impl.DockerAgentImplKt
import com.intellij.docker.agent.impl.launchStateChange
import com.intellij.docker.agent.impl.promiseApiTask
import com.intellij.docker.agent.settings.DockerAgentContainerConfigImpl
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.util.DockerComposeData
import com.intellij.docker.agent.util.imagesLs
import com.intellij.docker.runtimes.AgentApplicationUniqueName
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceMapFactory
import com.intellij.docker.runtimes.ComposeServiceRegistrar
import com.intellij.docker.runtimes.ComposeServiceResolver
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.deleteProvider.DockerDeleteVolumesProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler
import com.intellij.remoteServer.runtime.ServerRuntimeInstance
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.docker.DockerEngine
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor

class DockerAgentTest {
  /**
   * Shared by agent() and the deployments callback. JUnit 5 creates a new instance for each test
   * by default, so each test starts with an empty list.
   */
  private val errors = mutableListOf<String>()

  /**
   * Connects a fresh agent to the engine's client. Errors reported through the connect callback go
   * into errors instead of being lost.
   */
  private fun agent(engine: DockerEngine) = DockerAgentImplKt().apply { connect(engine.client()) { errors += it } }

  /**
   * join() wraps a failure in CompletionException, so that wrapper is stripped to expose the real
   * cause. If the future completed normally, exceptionOrNull is null and the !! throws, so pass
   * only futures that are expected to fail.
   */
  private fun failure(future: CompletableFuture<*>): Throwable =
    runCatching { future.join() }.exceptionOrNull().let { if (it is CompletionException) it.cause!! else it!! }

  @Test
  fun `listings are cached until an event of their kind, images found by id prefix, tag or label`() {
    val engine = DockerEngine("e")
    // abc123 carries a tag and the label env=prod, def456 carries app:latest, and 0aa000 has no
    // tag and names abc123 as its parent.
    engine.addImage("sha256:abc123", "app:1.0", labels = mapOf("env" to "prod"))
    engine.addImage("sha256:def456", "app:latest")
    engine.addImage("sha256:0aa000", parentId = "sha256:abc123")
    engine.addContainer("c1", "web", "sha256:abc123")
    val agent = agent(engine)

    // Without the all flag the untagged child image is left out, so the count is 2. With the flag
    // it is included and the count is 3.
    assertEquals(2, agent.getImages(null, false).size)
    assertEquals(3, agent.getImages(null, true).size)
    // A label filter of key=value matches, but the bare key "env" returns nothing.
    assertEquals(listOf("sha256:abc123"), agent.getImages("env=prod", false).map { it.imageId })
    assertEquals(0, agent.getImages("env", false).size)
    // Ids match by prefix with or without the sha256: prefix. A bare repository name "app"
    // resolves to the image tagged app:latest, and "sha256:app" is not an id prefix of any image,
    // so it gives null.
    assertEquals("sha256:abc123", agent.findImageByIdOrTag("abc")?.id)
    assertEquals("sha256:abc123", agent.findImageByIdOrTag("sha256:abc1")?.id)
    assertEquals("sha256:def456", agent.findImageByIdOrTag("app")?.id)
    assertEquals("sha256:abc123", agent.findImageByIdOrTag("app:1.0")?.id)
    assertEquals(null, agent.findImageByIdOrTag("sha256:app"))

    // c2 is added straight to the engine and does not appear, because the container listing stays
    // cached until a container event arrives. The commit is an image event, so only the image
    // listing refreshes, to 3. Starting c2 is a container event, after which 2 containers are
    // listed.
    assertEquals(1, agent.containers.size)
    engine.addContainer("c2", "db", "sha256:def456", running = false)
    assertEquals(1, agent.containers.size)
    engine.client().commitCmd("c1").withRepository("new").exec()
    assertEquals(1, agent.containers.size)
    assertEquals(3, agent.getImages(null, false).size)
    engine.client().startContainerCmd("c2").exec()
    assertEquals(2, agent.containers.size)
    // 5 equals the 3 images plus the 2 containers listed just above.
    assertEquals(5, agent.applications.size)
    assertTrue(errors.isEmpty())
  }

  @Test
  fun `agent tasks report failures and turn engine errors into their messages`() {
    val reported = mutableListOf<String>()
    val handler = CloudAgentErrorHandler { reported += it }
    // A NotModifiedException is reported as "Status 304: <message>". A block that finishes
    // normally reports nothing, so exactly one entry is recorded.
    handler.launchStateChange { throw NotModifiedException("already stopped") }
    handler.launchStateChange { }
    assertEquals(listOf("Status 304: already stopped"), reported)

    // Every method of this DockerClient throws a 404 whose message holds a JSON body, so any call
    // made through it fails.
    val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DockerClient::class.java)) { _, _, _ ->
      throw NotFoundException("Status 404: {\"message\":\"No such image: x\"}")
    } as DockerClient
    // The executor runs each task on the calling thread, so the futures are already complete when
    // failure() joins them.
    val context = DockerAgentContext(failing, Executor { it.run() })
    // The task throws before it returns a future. promiseApiTask still returns a failed future,
    // reduces the JSON body to its message field and keeps the DockerException with its 404
    // status.
    val notFound = failure(context.promiseApiTask<String> { failing.inspectImageCmd("x").exec(); CompletableFuture.completedFuture("") })
    assertEquals("Status 404: No such image: x", notFound.message)
    assertEquals(404, (notFound as DockerException).httpStatus)
    // A future that fails later passes its own exception through, with the message unchanged.
    val fromFuture = failure(context.promiseApiTask<String> { CompletableFuture.failedFuture(IllegalStateException("late")) })
    assertEquals("late", fromFuture.message)
    // imagesLs goes through the same translation, so it yields the same message.
    assertEquals("Status 404: No such image: x", failure(context.imagesLs(true)).message)

  }

  @Test
  fun `a container that cannot be created again is kept running under its name`() {
    val engine = DockerEngine("e")
    // The image sha256:removed is not in the engine, so the replacement container cannot be
    // created.
    engine.addContainer("c1", "web", "sha256:removed", env = listOf("A=1"))
    val config = DockerAgentContainerConfigImpl(arrayOf<DockerEnvVar>(DockerEnvVarImpl("A", "2")), null, null)
    // The recreate throws NotFoundException, yet the original container keeps its id, name,
    // running state and env A=1, not the A=2 from the config.
    assertTrue(runCatching { agent(engine).recreateContainer("c1", config) }.exceptionOrNull() is NotFoundException)
    val kept = engine.containers.single()
    assertEquals(listOf("c1", listOf("/web"), "running", listOf("A=1")), listOf(kept["Id"], kept["Names"], kept["State"], kept["Env"]))
  }

  /**
   * Collects each runtime passed to addDeployment, nulls included, in callback order. It returns
   * the list as filled when computeDeployments returns, and error messages go to errors.
   */
  private fun deployments(engine: DockerEngine): List<DeploymentRuntime?> {
    val found = mutableListOf<DeploymentRuntime?>()
    DockerServerRuntimeInstance(agent(engine)).computeDeployments(object : ServerRuntimeInstance.ComputeDeploymentsCallback {
      override fun addDeployment(name: String, runtime: DeploymentRuntime?, status: DeploymentStatus?) { found += runtime }
      override fun succeeded() {}
      override fun errorOccurred(errorMessage: String) { errors += errorMessage }
    })
    return found
  }

  @Test
  fun `volumes are deleted after the containers that use them, deepest first`() {
    val engine = DockerEngine("e")
    engine.addVolume("data")
    engine.addVolume("spare")
    engine.addContainer("c1", "web", "sha256:x", mounts = listOf("data"))
    engine.addContainer("c2", "other", "sha256:x")
    val volumes = deployments(engine).filterIsInstance<DockerVolumeRuntime>()

    // "gone" names no volume and appears in none of the results. data is a root because web (c1)
    // mounts it, web is its leaf, and spare has no dependents.
    val resolver = DockerVolumeDependenciesResolver(listOf("data", "spare", "gone"), volumes.first().agent).resolve()
    assertEquals(listOf("data"), resolver.getRoots().map { it.name })
    assertEquals(listOf("web"), resolver.getLeaves().map { it.name })
    // The full queue puts the dependent container first, then the volume it uses, then the
    // standalone volume.
    assertEquals(listOf("web", "data", "spare"), DeleteQueueComputer(resolver).getQueue().map { it.name })
    // Passing roots plus standalone nodes as the second argument leaves only the container web in
    // the queue.
    assertEquals(listOf("web"), DeleteQueueComputer(resolver, resolver.getRoots() + resolver.getStandaloneNodes()).getQueue().map { it.name })

    // Deleting data also removes c1, which mounts it. c2 and spare are left untouched.
    DockerDeleteVolumesProvider(volumes.filter { it.volumeId == "data" }).deleteElements()
    assertEquals(listOf("c2"), engine.containers.map { it["Id"] })
    assertEquals(listOf("spare"), engine.volumes.map { it["Name"] })
  }

  @Test
  fun `compose services are registered once under their project and resolved by name`(@org.junit.jupiter.api.io.TempDir dir: java.nio.file.Path) {
    // The agent is never connected; only runtime objects are built here.
    val context = DockerRuntimeContext(DockerAgentImplKt())
    val app = ComposeApplicationRuntime("shop", context)
    val file = dir.resolve("compose.yaml").toFile().also { it.writeText("services: {}") }
    // The registrar adds services to the map it finds in maps for the application. It also adds to
    // parents each runtime it touches, along with that runtime's parent.
    val maps = mutableMapOf(app to ComposeServiceMapFactory(app))
    val parents = mutableSetOf<DockerRuntimeBase>()
    val registrar = ComposeServiceRegistrar(maps, parents)
    val psiFile = object : PsiFile {
      override val project = com.intellij.openapi.project.Project("p", dir.toString())
      override val virtualFile = VirtualFile(file.toPath())
    }
    // Registering the same service twice still leaves a single entry.
    registrar("web", app, psiFile)
    registrar("web", app, psiFile)
    val web = maps.getValue(app).values.single()
    assertEquals("shop:web", web.applicationName)
    assertSame(app, web.parent)
    assertEquals(setOf(app, web), parents)
    // Each factory call builds a new map, so only the map stored in maps holds the registered
    // service.
    assertTrue(ComposeServiceMapFactory(app) !== maps[app])

    // web comes back as the very instance the registrar made. The unknown db is created on demand
    // under app, with a "service:"-prefixed name, unlike the registered "shop:web".
    val resolver = ComposeServiceResolver(app, DockerComposeData("3", "shop"), File("compose.yaml"), context.runtimesCache)
    assertSame(web, resolver("web"))
    val db = resolver("db")
    assertEquals("service:shop:db", db.applicationName)
    assertSame(app, db.parent)

    // The unique name of a volume is "volume:" followed by its name, giving "volume:data" here.
    val volume = DockerAgentVolume(standin.docker.DockerEngine.convert(mapOf("Name" to "data")))
    assertEquals("volume:data", AgentApplicationUniqueName(volume))
  }
}
