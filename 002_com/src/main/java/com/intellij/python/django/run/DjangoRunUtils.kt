/*
 * Builds the host:port string for the Django server from whichever run configuration is currently
 * selected in the project.
 */
package com.intellij.python.django.run

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

object DjangoRunUtils {
  internal fun evaluateSelectedDjangoServerHostPortString(
    project: Project?,
  ): String {
    val selectedConfiguration: RunConfiguration? = project?.let {
      RunManager.getInstance(project).selectedConfiguration
    }?.configuration

    // A null project, no selected configuration, or any other configuration type falls back to
    // localhost:8000.
    return when (selectedConfiguration) {
      is DjangoServerRunConfiguration -> "${selectedConfiguration.host}:${selectedConfiguration.port}"
      else -> "localhost:8000"
    }
  }
}
