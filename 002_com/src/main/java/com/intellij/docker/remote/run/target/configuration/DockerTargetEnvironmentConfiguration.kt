package com.intellij.docker.remote.run.target.configuration

import com.intellij.execution.target.TargetEnvironmentConfiguration

/** A Docker run target: a container from an image that is built or pulled. */
class DockerTargetEnvironmentConfiguration : TargetEnvironmentConfiguration("Docker") {
  val values: DockerTargetValues = DockerTargetValues()
}

class DockerTargetValues {
  var buildNotPull: Boolean = true
}
