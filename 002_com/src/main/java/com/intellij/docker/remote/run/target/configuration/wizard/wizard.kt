package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration
import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.TargetEnvironmentWizardStep
import com.intellij.openapi.project.Project

/** What the steps of the Docker target wizard fill in. */
class DockerTargetWizardModel(val project: Project, val subject: DockerTargetEnvironmentConfiguration) {
  /** The language found in the image, set by the image step. */
  var languageConfigForIntrospection: LanguageRuntimeConfiguration? = null
  var needsResetDisplayName: Boolean = false
}

abstract class DockerTargetStepBase(val model: DockerTargetWizardModel) : TargetEnvironmentWizardStep("Docker")

/** The step ids of the image steps, built or pulled. */
object DockerTargetBuildImageStep {
  @JvmStatic
  val ID: Any = DockerTargetBuildImageStep::class
}

object DockerTargetPullImageStep {
  @JvmStatic
  val ID: Any = DockerTargetPullImageStep::class
}
