/*
 * Renders the container header line: an icon that depends on whether the status is DEPLOYED, the
 * name in bold, a shortened id in grey and the full id as the tooltip.
 */
package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.getContainerIcon
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.ui.SimpleTextAttributes

internal class ContainerHeaderTextFragment(private val runtime: DockerApplicationRuntime) : Function1<Scaffold.SimpleSegment.TextFragment, Unit> {
  override fun invoke(textFragment: Scaffold.SimpleSegment.TextFragment) {
    textFragment.setIcon(getContainerIcon(runtime.status == DeploymentStatus.DEPLOYED))
    // A leading slash is dropped, so "/web" shows as "web"; a null name shows as "<unknown>".
    val containerName = runtime.containerName?.removePrefix("/") ?: "<unknown>"
    textFragment.append(containerName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    textFragment.append(" " + shortenDockerId(runtime.containerId), SimpleTextAttributes.GRAYED_ATTRIBUTES)
    textFragment.setToolTipText(runtime.containerId)
  }

}
