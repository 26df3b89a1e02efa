// Stand-in for the host (Django plug-in, server run configuration): called members only. Kept in
// 002_com, in the package of the project's DjangoRunUtils, which reads it.
package com.intellij.python.django.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/**
 * Runs `manage.py runserver host:port` of a Django project.
 */
class DjangoServerRunConfiguration(project: Project, name: String) : RunConfiguration(project, name) {
  private var myHost: String? = "localhost"
  val host: String? get() = myHost
  var port: Int = 8000

  fun setHost(host: String?) {
    myHost = host
  }
}

class DjangoServerRunConfigurationType private constructor() {
  private val factory: ConfigurationFactory = object : ConfigurationFactory() {
    override fun createTemplateConfiguration(project: Project): RunConfiguration = DjangoServerRunConfiguration(project, "Django server")
  }

  fun getDjangoFactory(): ConfigurationFactory = factory

  val djangoFactory: ConfigurationFactory
    @JvmName("djangoFactory") get() = factory

  companion object {
    private val instance = DjangoServerRunConfigurationType()

    @JvmStatic
    fun getInstance(): DjangoServerRunConfigurationType = instance
  }
}
