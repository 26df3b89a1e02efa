/*
 * Adds a volume binding through a performer given the tab's volume list and the container's
 * server, then appends the new binding to the run configuration.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl

internal class AddVolumeAction(private val tab: DockerContainerDashboardTab) : Function0<Unit> {
  override fun invoke() {
    val server = tab.runtime.connection.server
    val newVolume = AddVolumePerformer(NewVolumeFunction(tab), tab.myVolumesModel, server).perform() ?: return
    // The cast requires the performer to yield a DockerVolumeBindingImpl; modifyRunConfig may
    // still do nothing if no run configuration is linked.
    tab.modifyRunConfig { it.volumeBindings = (it.volumeBindings + (newVolume as DockerVolumeBindingImpl)).toMutableList() }
  }
}
