/*
 * Draws one container row of a volume dashboard: a running-state icon and the container name as a
 * link that selects that container in the containers group of the servers tree.
 */
package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.ScaffoldCellRenderer
import com.intellij.docker.ui.utils.getContainerIcon
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.ui.SimpleTextAttributes

internal class DockerVolumeContainerCellRenderer(private val tab : DockerVolumeDashboardTab) {
  operator fun invoke(renderer : ScaffoldCellRenderer<DockerContainerRuntime>, container : DockerContainerRuntime) {
    renderer.setIcon(getContainerIcon(container.status == DeploymentStatus.DEPLOYED))

    // The name is shown as given, with no prefix stripping; a missing name shows as "<unknown>".
    renderer.append(container.agentApplication.containerName ?: "<unknown>", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
      tab.myNodeSelector.select(tab.runtime.connection, container.applicationName,
                                DockerGroupRuntime.ContainersGroup.displayName())
    }
  }
}
