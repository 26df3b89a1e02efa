/*
 * Draws one container row of a network dashboard: a running-state icon, the container name as a
 * link that selects that container in the containers group of the servers tree, its address in
 * gray, and a cancel action that disconnects it from the network.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.ScaffoldCellRenderer
import com.intellij.docker.ui.utils.getContainerIcon
import com.intellij.icons.AllIcons
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.ui.SimpleTextAttributes

internal class DockerNetworkContainerCellRenderer(private val tab : DockerNetworkDashboardTab) {
  operator fun invoke(renderer : ScaffoldCellRenderer<ContainerCell>, cell : ContainerCell) {
    renderer.setIcon(getContainerIcon(cell.container.status == DeploymentStatus.DEPLOYED))

    // Names such as "/web" show as "web"; a missing name shows as "<unknown>".
    renderer.append(cell.container.containerName?.removePrefix("/") ?: "<unknown>", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
      tab.myNodeSelector.select(tab.runtime.connection, cell.container.applicationName,
                                DockerGroupRuntime.ContainersGroup.displayName())
    }

    renderer.append("  ")

    // Shows the IPv4 address when present, otherwise the IPv6 one.
    renderer.append(cell.config.ipv4Address ?: cell.config.ipv6Address, SimpleTextAttributes.GRAYED_ATTRIBUTES)

    // The cancel icon triggers a disconnect of this container from the tab's network.
    renderer.action(AllIcons.Actions.Cancel, DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.disconnect"),
                    DisconnectContainerAction(tab, cell))
  }
}
