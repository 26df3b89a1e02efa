/*
 * Configures the ports segment of a container tab: a header fragment, copy support, and one row
 * per port binding that links to the host address and offers edit and remove actions. The
 * companion copies the container's inspected port bindings into its source run configuration.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.ide.BrowserUtil
import com.intellij.ui.SimpleTextAttributes

internal class ContainerPortsSegment(private val tab: DockerContainerDashboardTab) : Function1<Scaffold.SegmentWithElements<DockerPortBinding>, Unit> {

  override fun invoke(segment: Scaffold.SegmentWithElements<DockerPortBinding>) {
    segment.textFragment(PortTextFragmentFunction(tab))
    segment.copyDataProvider = PortCopyDataFunction
    segment.cellRenderer = { port ->
      val ip = port.hostIp ?: "0.0.0.0"
      append("$ip:${port.hostPort}", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
        BrowserUtil.browse("http://$ip:${port.hostPort}/")
      }
      append(":${port.containerPort}/${port.protocol}")
      addStandardEditAction(EditPortFunction(tab, port))
      addStandardRemoveAction(RemovePortFunction(tab, port))
    }
  }

  companion object {
    /**
     * Runs when the inspection completes; null bindings replace the run configuration's list with
     * an empty one, and each binding must be a DockerPortBindingImpl for the cast.
     */
    fun overridePortsInRunConfig(tab: DockerContainerDashboardTab) {
      tab.runtime.promiseInspect().thenAccept { data ->
        tab.modifyRunConfig { runConfig ->
          runConfig.portBindings = data.portBindings?.map { it as DockerPortBindingImpl }?.toMutableList() ?: mutableListOf()
        }
      }
    }
  }
}
