/*
 * Tests the details side of the Docker view. It covers tab managers shared between a deploying
 * runtime and the runtime deployed from it, tab order driven by an advanced setting, the
 * dashboards for containers, networks and volumes, and the target wizard's language step.
 * Dashboard clicks that open dialogs take their answers from DialogWrapper.answers, which a test
 * queues before each click. clear() runs after every test and empties that queue and the
 * host.config.path property, so settings and answers do not leak into the next test.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.impl.DockerAgentImplKt
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration
import com.intellij.docker.remote.run.target.configuration.wizard.DockerConfigureLanguageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetBuildImageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetPullImageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetWizardModel
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.docker.runtimes.DockerDeployedContainerRuntime
import com.intellij.docker.runtimes.DockerDeployingDeploymentRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.view.details.DockerContainerDashboardTab
import com.intellij.docker.view.details.DockerImagesGroupDetailsProvider
import com.intellij.docker.view.details.DockerNetworkDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.DockerVolumeDashboardTab
import com.intellij.docker.view.details.EnvVarsModelAdapter
import com.intellij.execution.RunManager
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.runtime.ServerConnectionManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.docker.DockerEngine
import java.nio.file.Path
import javax.swing.JTextArea

class DockerDetailsTest {
  /**
   * JUnit injects this field after the instance is built, which is why the project below is
   * created lazily.
   */
  @TempDir lateinit var folder: Path
  private val project by lazy { Project("p", folder.toString()) }

  @AfterEach
  fun clear() {
    DialogWrapper.answers.clear()
    System.clearProperty("host.config.path")
  }

  /**
   * Builds a container from a raw map with name "/<id>", state running or exited, and a fixed
   * image id.
   */
  private fun container(id: String, running: Boolean = true) = DockerAgentContainer(DockerEngine.convert(
    mapOf("Id" to id, "Names" to listOf("/$id"), "State" to if (running) "running" else "exited", "ImageID" to "sha256:x")))

  @Test
  fun `a runtime deployed from another shares its tab manager until disposed`() {
    val context = DockerRuntimeContext(DockerAgentImplKt())
    // With attach needed, an AttachToContainer tab follows the log and dashboard tabs.
    val deploying = DockerDeployingDeploymentRuntime("deploy", context, isAttachToContainerNeeded = true)
    val deployed = DockerDeployedContainerRuntime(container("c1"), context, deploying)
    // The deployed runtime reuses the deploying runtime's manager on every call. An unrelated
    // container runtime gets its own.
    val manager = deploying.getTabManager(project)
    assertSame(manager, deployed.getTabManager(project))
    assertSame(manager, deployed.getTabManager(project))
    // Tab class names are shortened, so DockerContainerLogTab becomes ContainerLog.
    assertEquals(listOf("ContainerLog", "ContainerDashboard", "AttachToContainer"), manager.tabs.map { it.javaClass.simpleName.removePrefix("Docker").removeSuffix("Tab") })
    assertNotSame(manager, DockerContainerRuntime(container("c2"), context).getTabManager(project))

    // After disposal the deploying runtime refuses to hand out a manager. A runtime deployed from
    // a different deploying runtime gets a different manager.
    Disposer.dispose(deploying)
    assertThrows(IllegalStateException::class.java) { deploying.getTabManager(project) }
    assertNotSame(manager, DockerDeployedContainerRuntime(container("c3"), context, DockerDeployingDeploymentRuntime("d2", context, false)).getTabManager(project))
  }

  @Test
  fun `container tabs follow the log-first setting`(@TempDir config: Path) {
    // Points the settings storage at a temporary folder, so the advanced setting written below
    // stays inside this test.
    System.setProperty("host.config.path", config.toString())
    val context = DockerRuntimeContext(DockerAgentImplKt())
    // Tabs are sorted by preferredPosition, so the assertions check positions rather than the
    // order in which provideTabsForTabManager returns them.
    fun order(runtime: DockerContainerRuntime) =
      runtime.detailsProvider.provideTabsForTabManager(DockerTabManager(project)).sortedBy { it.preferredPosition }.map { it.javaClass.simpleName }
    assertEquals(listOf("DockerContainerDashboardTab", "DockerContainerLogTab"), order(DockerContainerRuntime(container("c1"), context)))
    AdvancedSettings.setBoolean("docker.container.log.is.first.tab", true)
    assertEquals(listOf("DockerContainerLogTab", "DockerContainerDashboardTab"), order(DockerContainerRuntime(container("c2"), context)))
    // The images group has one tab, whose content is a single Pull page that cannot be closed.
    val images = DockerTabManager(project)
    DockerImagesGroupDetailsProvider(DockerGroupRuntime.ImagesGroup).provideTabsForTabManager(images).single().createContent()
    assertEquals(listOf("Pull"), images.contentManager.contents.map { it.displayName })
    assertTrue(!images.contentManager.contents.single().isCloseable)
  }

  /**
   * Splits the rendered text into lines, so tests can check individual lines.
   */
  private fun Scaffold.lines() = render().lines()

  @Test
  fun `container dashboard edits go to the run configuration, apply recreates the container in its networks`() {
    // server() returns the server name and its engine as a pair.
    val (server, engine) = DockerActionsTest.server()
    engine.addImage("sha256:img", "shop:1.0")
    // The label ties c1 to the run configuration named "Run web", added below, so dashboard edits
    // land in runConfig.
    engine.addContainer("c1", "web", "sha256:img", labels = mapOf("com.intellij.docker.source.run.configuration" to "Run web"),
                        env = listOf("A=1"), mounts = listOf("data:/data"), ports = listOf("8080:80"))
    engine.addVolume("data")
    engine.addNetwork("n1", "backend")
    val client = engine.client()
    // c1 joins network n1, so the recreate later must put the new container back into n1.
    client.connectToNetworkCmd().withNetworkId("n1").withContainerId("c1").exec()
    val runConfig = DockerDeploymentConfiguration()
    RunManager.getInstance(project).addConfiguration(DeployToServerRunConfiguration(project, "Run web", DockerCloudType.getInstance(), runConfig))
    val remote = com.intellij.remoteServer.configuration.RemoteServersManager.getInstance().getServers().first { it.name == server }
    // The temporary connection is awaited before the connection is fetched. computeDeployments
    // then fills connection.deployments.
    DockerUtils.getOrCreateTemporaryConnection(remote).join()
    val connection = ServerConnectionManager.getInstance().getOrCreateConnection(remote)
    connection.computeDeployments {}
    val runtime = connection.deployments.first { it.name == "c1" }.runtime as DockerDeployedContainerRuntime

    val tab = runtime.getTabManager(project).tabs.filterIsInstance<DockerContainerDashboardTab>().single()
    tab.createContent()
    val scaffold = tab.scaffold!!
    assertTrue(scaffold.lines().containsAll(listOf("web c1", "shop:1.0", "  A=1", "  0.0.0.0:8080:80/tcp", "  data:/data")), scaffold.render())
    (scaffold.segments[2] as Scaffold.SegmentWithElements<*>).fragments.single().click("Save to run configuration")
    assertEquals(listOf("8080:80/tcp"), runConfig.portBindings.map { "${it.hostPort}:${it.containerPort}/${it.protocol}" })
    (scaffold.segments[0] as Scaffold.SimpleSegment).fragments[1].click("shop:1.0")
    assertEquals("sha256:img", RemoteServersDeploymentManager.getInstance(project).nodeSelector.selectedNode?.deployment?.name)

    // Answers are queued before each click. "+" adds B=2, and the first row's action edits A, so
    // A=3 is appended after B=2.
    DialogWrapper.answers += "B=2"
    (scaffold.segments[1] as Scaffold.SegmentWithElements<*>).fragments.single().click("+")
    assertEquals(listOf("B=2"), runConfig.envVars.map { "${it.name}=${it.value}" })
    DialogWrapper.answers += "A=3"
    (scaffold.segments[1] as Scaffold.SegmentWithElements<*>).rows()[0].actions.single().third()
    assertEquals(listOf("B=2", "A=3"), runConfig.envVars.map { "${it.name}=${it.value}" })

    // Applying recreates the container under the same name with env A=3 and B=2. The bind and port
    // are kept, the latter with an empty HostIp. Only the new id is in n1, and the selection moves
    // to the new container.
    tab.applyConfig(EnvVarsModelAdapter(tab.myEnvironmentsModel)).join()
    val recreated = engine.containers.single()
    assertEquals(listOf("/web"), recreated["Names"])
    assertEquals(listOf("A=3", "B=2"), recreated["Env"])
    assertEquals(mapOf("Binds" to listOf("data:/data"), "PortBindings" to mapOf("80/tcp" to listOf(mapOf("HostIp" to "", "HostPort" to "8080")))),
                 recreated["HostConfig"])
    assertEquals(listOf(recreated["Id"]), (engine.networks.single()["Containers"] as Map<*, *>).keys.toList())
    assertEquals(recreated["Id"], RemoteServersDeploymentManager.getInstance(project).nodeSelector.selectedNode?.deployment?.name)

    // The network tab lists web with its address, and the row action disconnects it. Afterwards n1
    // is empty, the header stays, no address is shown, and the text area shows the same render.
    val network = connection.deployments.firstNotNullOf { it.runtime as? DockerNetworkRuntimeImpl }
    val networkTab = DockerNetworkDashboardTab(DockerTabManager(project), network).also { it.createContent() }
    assertTrue(networkTab.scaffold!!.lines().contains("  web  172.18.0.2/16"), networkTab.scaffold!!.render())
    (networkTab.scaffold!!.segments[1] as Scaffold.SegmentWithElements<*>).rows().single().actions.single().third()
    assertTrue((engine.networks.single()["Containers"] as Map<*, *>).isEmpty())
    assertEquals("backend bridge", networkTab.scaffold!!.lines().first())
    assertTrue(networkTab.scaffold!!.lines().none { it.contains("172.18") })
    assertEquals(networkTab.scaffold!!.render(), (networkTab.content!!.component as JTextArea).text)

    // The volume tab lists the volume's name, then each container that mounts it, indented.
    val volume = connection.deployments.firstNotNullOf { it.runtime as? DockerVolumeRuntime }
    val volumeTab = DockerVolumeDashboardTab(DockerTabManager(project), volume).also { it.createContent() }
    assertEquals(listOf("data", "  /web"), volumeTab.scaffold!!.lines())
  }

  @Test
  fun `language step puts the introspected language first and writes the list back on finish`() {
    val subject = DockerTargetEnvironmentConfiguration()
    listOf("a", "b").forEach { subject.runtimes.addConfig(LanguageRuntimeConfiguration(it)) }
    // The introspected language x is to take the place of the first configured runtime, a.
    val model = DockerTargetWizardModel(project, subject).apply { languageConfigForIntrospection = LanguageRuntimeConfiguration("x") }
    val step = DockerConfigureLanguageStep(model)
    step.component
    // Calling _init twice must still give a single x in the list.
    step._init()
    step._init()
    assertEquals("3/3. Languages", step.stepDescription)
    // The previous step is the build step, or the pull step once buildNotPull is false.
    assertSame(DockerTargetBuildImageStep.ID, step.getPreviousStepId())
    subject.values.buildNotPull = false
    assertSame(DockerTargetPullImageStep.ID, step.getPreviousStepId())
    // Finishing writes the list back as x then b.
    step.doCommit(AbstractWizardStepEx.CommitType.Finish)
    assertEquals(listOf("x", "b"), subject.runtimes.resolvedConfigs().map { it.typeId })
    assertEquals("Docker", subject.displayName)
  }
}
