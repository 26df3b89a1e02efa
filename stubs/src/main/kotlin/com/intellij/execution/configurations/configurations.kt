// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

/** A run configuration of a project. */
open class RunConfiguration(val project: Project, var name: String)

/** Makes run configurations of one kind. */
abstract class ConfigurationFactory {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}
