/*
 * Lets a container config read its environment variables from a Swing list model.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerAgentContainerConfig
import com.intellij.docker.agent.settings.DockerEnvVar

import java.util.Collections

import javax.swing.DefaultListModel

class EnvVarsModelAdapter(private val model : DefaultListModel<DockerEnvVar>) : DockerAgentContainerConfig.Adapter() {
  /**
   * Copies the model's current elements into a new array on each call, in list order.
   */
  override fun getEnvVars() : Array<DockerEnvVar> = Collections.list(model.elements()).toTypedArray<DockerEnvVar>()
}
