// Stand-in for the host (Python plug-in, usage statistics): called members only. Nothing is sent.
package com.jetbrains.python.newProject.collector

object PythonNewProjectWizardCollector {
  @JvmStatic
  fun logDjangoAdminSelected(enabled: Boolean) {}
}
