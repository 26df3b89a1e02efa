/*
 * Fills the sections of the container and network detail dashboards: each class is a function that
 * Scaffold calls with a segment so it can set header text, cell renderer and copy format. Edits go
 * through askFor, a text dialog whose parse lambda decides whether an answer is accepted; the
 * performers then write the result into a DefaultListModel at the index of the old element, and
 * the port functions also rewrite the run configuration's bindings through modifyRunConfig.
 * Network pieces map inspection entries to ContainerCell rows, and DisconnectContainerAction calls
 * the Docker client before refreshing the tab.
 */
package com.intellij.docker.view.details

import com.github.dockerjava.api.model.Network
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.ui.SimpleTextAttributes
import javax.swing.DefaultListModel

/** The header: the container, then its image. */
internal class HeaderSegmentContent(private val runtime: DockerApplicationRuntime, private val nodeSelector: ServersTreeNodeSelector) :
  (Scaffold.SimpleSegment) -> Unit {
  /**
   * Writes two fragments in order: the container header first, then its image.
   */
  override fun invoke(segment: Scaffold.SimpleSegment) {
    segment.textFragment(ContainerHeaderTextFragment(runtime))
    // A cache miss, or a runtime that is not an image, gives null here.
    val image = runtime.context.runtimesCache.tryGetRuntimeById(runtime.imageId) as? DockerImageRuntime
    // Falls back from the cached image's presentable name to the image reference the agent's
    // container reports, then to the shortened id, e.g. "sha256:0123456789abcdef" shown as
    // "0123456789ab".
    val imageName = image?.presentableName ?: runtime.agentContainer?.container?.image ?: shortenDockerId(runtime.imageId)
    segment.textFragment(ContainerHeaderImageFragment(runtime, imageName, nodeSelector))
  }
}

/** Env, ports and volumes of the container, each editable. */
internal class ContainerScrollableSegment(private val tab: DockerContainerDashboardTab) : (Scaffold) -> Unit {
  override fun invoke(scaffold: Scaffold) {
    // The '+' link in the header runs AddEnvVarAction; each row prints NAME=VALUE and carries an
    // edit action for that variable.
    scaffold.segment(tab.myEnvironmentsModel) { segment ->
      segment.textFragment { it.append("Environment variables "); it.append("+", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES, AddEnvVarAction(tab)) }
      // Same NAME=VALUE text that NewEnvVarFunction parses back, so a copied row can be pasted
      // into the edit dialog.
      segment.copyDataProvider = { "${it.name}=${it.value}" }
      segment.cellRenderer = { env -> append("${env.name}=${env.value}"); addStandardEditAction(EditEnvVarAction(tab, env)) }
    }
    // Ports take their header and rendering from ContainerPortsSegment instead of an inline block.
    scaffold.segment(tab.myPortsModel, ContainerPortsSegment(tab))
    scaffold.segment(tab.myVolumesModel) { segment ->
      segment.textFragment { it.append("Volumes "); it.append("+", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES, AddVolumeAction(tab)) }
      // Rows read hostPath:containerPath, the format NewVolumeFunction parses; unlike env vars, no
      // copy format is set here.
      segment.cellRenderer = { volume -> append("${volume.hostPath}:${volume.containerPath}"); addStandardEditAction(EditVolumeAction(tab, volume)) }
    }
  }
}

internal class PortTextFragmentFunction(private val tab: DockerContainerDashboardTab) : (Scaffold.SimpleSegment.TextFragment) -> Unit {
  override fun invoke(fragment: Scaffold.SimpleSegment.TextFragment) {
    fragment.append("Ports ")
    // The link copies the current port list into the run configuration via
    // ContainerPortsSegment.overridePortsInRunConfig.
    fragment.append("Save to run configuration", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) { ContainerPortsSegment.overridePortsInRunConfig(tab) }
  }
}

internal object PortCopyDataFunction : (DockerPortBinding) -> String? {
  override fun invoke(port: DockerPortBinding): String = "${port.hostIp ?: "0.0.0.0"}:${port.hostPort}:${port.containerPort}/${port.protocol}"
}

/** A dialog for one entry, typed as text; null when cancelled. */
private fun <T> askFor(tab: DockerContainerDashboardTab, title: String, initial: String?, parse: (String) -> T?): T? {
  // Holds the last parse made in doOKAction; returned only if showAndGet reports OK.
  var result: T? = null
  val dialog = object : DialogWrapper(tab.project) {
    override fun takesInput() = true

    override fun doOKAction(answer: String): Boolean {
      // A null parse makes doOKAction return false, so an unparsable answer is never the result.
      result = parse(answer)
      return result != null
    }
  }
  // The old value appears only in the title after a colon; the typed text is parsed on its own.
  dialog.setTitle(if (initial != null) "$title: $initial" else title)
  return if (dialog.showAndGet()) result else null
}

/** "hostPort:containerPort[/protocol]" */
private fun parsePort(text: String): DockerPortBindingImpl? {
  // Host port is the text before the first ':'; with no ':' the whole text is used, and it must
  // then also parse as the container port.
  val host = text.substringBefore(':').toIntOrNull() ?: return null
  // Container port is the text between the first ':' and the first '/'.
  val container = text.substringAfter(':').substringBefore('/').toIntOrNull() ?: return null
  // hostIp stays null and protocol defaults to "tcp" without a '/'; e.g. "8080:80" gives 8080 to
  // 80 over tcp, "53:53/udp" gives udp, and "80" alone gives 80 to 80 over tcp.
  return DockerPortBindingImpl(null, host, container, text.substringAfter('/', "tcp"))
}

internal class EditPortFunction(private val tab: DockerContainerDashboardTab, private val port: DockerPortBinding) : () -> Unit {
  override fun invoke() {
    // A cancelled or unparsable answer returns here, leaving both the model and the run
    // configuration unchanged.
    val newPort = askFor(tab, "Edit Port", PortCopyDataFunction(port), ::parsePort) ?: return
    // indexOf uses equals, so the first entry equal to the old binding is the one replaced.
    tab.myPortsModel.set(tab.myPortsModel.indexOf(port), newPort)
    // In the run configuration every binding equal to the old one is dropped and the new one
    // appended last, so its order can differ from the model's.
    tab.modifyRunConfig { it.portBindings = (it.portBindings.filter { p -> p != port } + newPort).toMutableList() }
  }
}

internal class RemovePortFunction(private val tab: DockerContainerDashboardTab, private val port: DockerPortBinding) : () -> Unit {
  override fun invoke() {
    // removeElement drops only the first equal entry from the model, while the filter below drops
    // every equal binding from the run configuration.
    tab.myPortsModel.removeElement(port)
    tab.modifyRunConfig { it.portBindings = it.portBindings.filter { p -> p != port }.toMutableList() }
  }
}

/** Asks for an env var, "NAME=VALUE", starting from the one given. */
internal class NewEnvVarFunction(private val tab: DockerContainerDashboardTab) : (DockerEnvVar?) -> DockerEnvVar? {
  /**
   * Name is the text before the first '=', trimmed and non-empty; value is everything after it,
   * untrimmed, or empty without '='. E.g. " FOO =a=b" gives name FOO and value "a=b".
   */
  override fun invoke(old: DockerEnvVar?): DockerEnvVar? = askFor(tab, "Environment Variable", old?.let { "${it.name}=${it.value}" }) { text ->
    text.substringBefore('=').trim().takeIf { it.isNotEmpty() }?.let { DockerEnvVarImpl(it, text.substringAfter('=', "")) }
  }
}

internal class AddEnvVarPerformer(private val ask: (DockerEnvVar?) -> DockerEnvVar?, private val model: DefaultListModel<DockerEnvVar>) {
  /**
   * The model changes only when a variable comes back; that variable is also returned to the
   * caller.
   */
  fun perform(): DockerEnvVar? = ask(null)?.also { model.addElement(it) }
}

internal class EditEnvVarPerformer(private val ask: (DockerEnvVar?) -> DockerEnvVar?, private val model: DefaultListModel<DockerEnvVar>,
                                   private val env: DockerEnvVar) {
  /**
   * Replaces the first entry equal to env, at its current index.
   */
  fun perform(): DockerEnvVar? = ask(env)?.also { model.set(model.indexOf(env), it) }
}

/** Asks for a volume binding, "hostPath:containerPath", starting from the one given. */
internal class NewVolumeFunction(private val tab: DockerContainerDashboardTab) : (DockerVolumeBinding?, RemoteServer<*>) -> DockerVolumeBinding? {
  override fun invoke(old: DockerVolumeBinding?, server: RemoteServer<*>): DockerVolumeBinding? =
    askFor(tab, "Volume Binding (${server.name})", old?.let { "${it.hostPath}:${it.containerPath}" }) { text ->
      val parts = text.split(':').let { p ->
        if (p.size > 2 && p[0].length == 1 && p[0][0].isLetter() && (p[1].startsWith('\\') || p[1].startsWith('/'))) listOf(p[0] + ":" + p[1]) + p.drop(2) else p
      }
      // Parts past the second are ignored, so "a:b:ro" keeps a and b; fewer than two parts or a
      // blank side gives null.
      if (parts.size < 2 || parts[0].isBlank() || parts[1].isBlank()) null else DockerVolumeBindingImpl(parts[0], parts[1])
    }
}

internal class AddVolumePerformer(private val ask: (DockerVolumeBinding?, RemoteServer<*>) -> DockerVolumeBinding?,
                                  private val model: DefaultListModel<DockerVolumeBinding>, private val server: RemoteServer<*>) {
  /**
   * Appends to the model only when a binding comes back.
   */
  fun perform(): DockerVolumeBinding? = ask(null, server)?.also { model.addElement(it) }
}

internal class EditVolumePerformer(private val ask: (DockerVolumeBinding?, RemoteServer<*>) -> DockerVolumeBinding?,
                                   private val model: DefaultListModel<DockerVolumeBinding>, private val volume: DockerVolumeBinding,
                                   private val server: RemoteServer<*>) {
  /**
   * Replaces the first entry equal to volume, at its index.
   */
  fun perform(): DockerVolumeBinding? = ask(volume, server)?.also { model.set(model.indexOf(volume), it) }
}

/** A container in a network, with its address there. */
class ContainerCell(val container: DockerContainerRuntime, val config: Network.ContainerNetworkConfig)

internal class NetworkContainerEntryMapper(private val tab: DockerNetworkDashboardTab) : (Map.Entry<String, Network.ContainerNetworkConfig>) -> ContainerCell? {
  /**
   * The entry key is looked up as a container id in the runtimes cache; keys with no cached
   * container runtime give null.
   */
  override fun invoke(entry: Map.Entry<String, Network.ContainerNetworkConfig>): ContainerCell? =
    (tab.runtime.context.runtimesCache.tryGetRuntimeById(entry.key) as? DockerContainerRuntime)?.let { ContainerCell(it, entry.value) }
}

internal class NetworkInfoSegment(private val tab: DockerNetworkDashboardTab) : (Scaffold.SimpleSegment) -> Unit {
  override fun invoke(segment: Scaffold.SimpleSegment) {
    segment.textFragment { f ->
      val inspection = tab.myInspection
      // Shows the runtime id while no inspection is loaded; the driver follows in grey, or as
      // nothing when unknown.
      f.append(inspection?.name ?: tab.runtime.id, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      f.append(" " + (inspection?.driver ?: ""), SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }
}

internal class ContainersSegment(private val tab: DockerNetworkDashboardTab) : (Scaffold.SegmentWithElements<ContainerCell>) -> Unit {
  override fun invoke(segment: Scaffold.SegmentWithElements<ContainerCell>) {
    segment.textFragment { it.append("Containers") }
    // Each row delegates to a DockerNetworkContainerCellRenderer built with the tab for that call.
    segment.cellRenderer = { DockerNetworkContainerCellRenderer(tab)(this, it) }
  }
}

internal object LabelsSegment : (Scaffold.SegmentWithElements<Pair<String, String>>) -> Unit {
  override fun invoke(segment: Scaffold.SegmentWithElements<Pair<String, String>>) {
    segment.textFragment { it.append("Labels") }
    // Copies the same KEY=VALUE text the row shows.
    segment.copyDataProvider = { "${it.first}=${it.second}" }
    segment.cellRenderer = { append("${it.first}=${it.second}") }
  }
}

internal class IpamSegment(private val tab: DockerNetworkDashboardTab) : (Scaffold.SegmentWithElements<Network.Ipam.Config>) -> Unit {
  override fun invoke(segment: Scaffold.SegmentWithElements<Network.Ipam.Config>) {
    // The IPAM driver appears in parentheses only when the inspection reports one.
    segment.textFragment { it.append("IPAM" + (tab.myInspection?.ipam?.driver?.let { d -> " ($d)" } ?: "")) }
    // A missing subnet or gateway prints as empty text, keeping both labels.
    segment.cellRenderer = { append("subnet ${it.subnet ?: ""} gateway ${it.gateway ?: ""}") }
  }
}

/** Disconnects the cell's container from the tab's network, then shows the network again. */
internal class DisconnectContainerAction(private val tab: DockerNetworkDashboardTab, private val cell: ContainerCell) : () -> Unit {
  override fun invoke() {
    // exec runs the disconnect command and returns when it completes; if it throws, the refresh
    // below does not run.
    tab.runtime.context.agent.dockerClient.disconnectFromNetworkCmd().withNetworkId(tab.runtime.id).withContainerId(cell.container.containerId).exec()
    // Refreshes only after the command returned, so the rebuilt tab reflects the disconnect.
    tab.refreshTab(true)
  }
}
