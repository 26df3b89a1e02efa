/*
 * Edits a volume binding through a performer given the current binding and the container's server;
 * a null result leaves the run configuration unchanged.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl

internal class EditVolumeAction(private val tab: DockerContainerDashboardTab, private val volume: DockerVolumeBinding) : Function0<Unit> {
  override fun invoke() {
    val server = tab.runtime.connection.server
    val newVolume = EditVolumePerformer(NewVolumeFunction(tab), tab.myVolumesModel, volume, server).perform() ?: return
    // Every binding equal to the old one is removed and the new one goes last; for [a, b], editing
    // a into c gives [b, c].
    tab.modifyRunConfig { it.volumeBindings = (it.volumeBindings.filter { it != volume } + (newVolume as DockerVolumeBindingImpl)).toMutableList() }
  }
}
