package com.intellij.python.django.run

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** A run configuration that starts the Django development server (`manage.py runserver host:port`). */
class DjangoServerRunConfiguration(project: Project, name: String) : RunConfiguration(project, name) {
  var host: String = "localhost"
  var port: Int = 8000
}
