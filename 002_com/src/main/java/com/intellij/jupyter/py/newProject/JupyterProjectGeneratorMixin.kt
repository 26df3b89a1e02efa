/*
 * Gives any directory project generator that mixes this in the Jupyter logo and a bundle-localized
 * template name. A companion helper installs the Jupyter data-science packages into the
 * interpreter chosen in the new-project settings.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.jupyter.plugin.icons.JupyterPluginIcons
import com.intellij.jupyter.py.newProject.SciKnownPackages.JUPYTER
import com.intellij.jupyter.py.newProject.SciKnownPackages.MATPLOTLIB
import com.intellij.jupyter.py.newProject.SciKnownPackages.PANDAS
import com.intellij.openapi.project.Project
import com.intellij.platform.DirectoryProjectGenerator
import com.jetbrains.python.newProject.PyNewProjectSettings
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import javax.swing.Icon

@ApiStatus.Internal
interface JupyterProjectGeneratorMixin<T> : DirectoryProjectGenerator<T> {
  override fun getLogo(): Icon {
    return JupyterPluginIcons.JupyterProject
  }

  override fun getName(): String {
    return JupyterBundle.message("new.project.template.jupyter.name")
  }

  companion object {
    fun installPackagesForJupyterProject(project: Project, settings: PyNewProjectSettings) {
      // Package names come from lowercasing the enum constants, so this asks for "jupyter",
      // "pandas" and "matplotlib". POLARS is left out.
      SciKnownPackages.install(project, settings.sdk, JUPYTER, PANDAS, MATPLOTLIB)
    }
  }
}
