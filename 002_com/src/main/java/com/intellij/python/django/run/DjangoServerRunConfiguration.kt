package com.intellij.python.django.run

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** A run configuration that starts the Django development server (`manage.py runserver host:port`). */
class DjangoServerRunConfiguration(override val project: Project, override val name: String) : RunConfiguration {
  var host: String = "localhost"
  var port: Int = 8000
}
