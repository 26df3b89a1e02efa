/*
 * Dashboard tab for one Docker network, built from four scaffold segments: general info, connected
 * containers, labels and IPAM config. Each refresh drops the runtime's cached inspection, waits
 * for a new one, stores it and fills the three list models from it. The base refresh runs only
 * after that data has arrived, and the first refresh runs when the content is created.
 */
package com.intellij.docker.view.details

import com.github.dockerjava.api.model.Network
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.refreshIfNeeded
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.ui.content.Content

import javax.swing.DefaultListModel

class DockerNetworkDashboardTab(tabManager : DockerTabManager, runtime : DockerNetworkRuntime) : DockerAbstractDashboardTab<DockerNetworkRuntime>(tabManager, runtime) {
  private val myContainersModel : DefaultListModel<ContainerCell> = DefaultListModel()
  private val myLabelsModel : DefaultListModel<Pair<String, String>> = DefaultListModel()
  private val myIpamModel : DefaultListModel<Network.Ipam.Config> = DefaultListModel()

  /**
   * Latest inspection result; null until the first refresh completes, and read by the segments and
   * renderers of this tab.
   */
  internal var myInspection : Network? = null

  /**
   * Looked up from the project on each access rather than stored.
   */
  internal val myNodeSelector : ServersTreeNodeSelector
    get() = RemoteServersDeploymentManager.getInstance(tabManager.project).nodeSelector

  /**
   * Segments appear in the order they are added here.
   */
  override fun createScaffold() = Scaffold {
    segment(NetworkInfoSegment(this@DockerNetworkDashboardTab))
    segment(myContainersModel, ContainersSegment(this@DockerNetworkDashboardTab))
    segment(myLabelsModel, LabelsSegment)
    segment(myIpamModel, IpamSegment(this@DockerNetworkDashboardTab))
  }

  override fun refreshTab(selected : Boolean) {
    // Drop the cached inspection so that fresh data is requested
    (runtime as? DockerNetworkRuntimeImpl)?.forgetInspection()
    // Asynchronous: the models and the base refresh update only when the inspection promise
    // completes.
    runtime.promiseInspection().thenAccept { inspection ->
      myInspection = inspection

      // Label map entries become key/value pairs; a null map, IPAM block or container map gives an
      // empty set.
      val labels = inspection.labels?.toList()?.toSet() ?: emptySet()
      val ipam = inspection.ipam?.config?.toSet() ?: emptySet()
      // Entries the mapper turns into null are dropped, so they never show in the container list.
      val containers = inspection.containers?.asSequence()?.mapNotNull(NetworkContainerEntryMapper(this))?.toSet() ?: emptySet()

      myContainersModel.refreshIfNeeded(containers)
      myIpamModel.refreshIfNeeded(ipam)
      myLabelsModel.refreshIfNeeded(labels)

      super.refreshTab(selected)
    }
  }

  /**
   * Loads data as soon as the content exists, passing selected as true.
   */
  override fun onCreateContent(content : Content) {
    refreshTab(true)
  }
}
