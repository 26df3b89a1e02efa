/*
 * Adds a dbt project type to the Python new-project wizard. One settings instance backs both
 * getProjectSettings and the profile combo box, and project setup is handed to PyDbtUtil.
 */
package com.intellij.dbt.python

import com.intellij.dbt.DbtBundle
import com.intellij.dbt.DbtIcons
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.python.newProject.PythonProjectGenerator
import com.jetbrains.python.remote.PyProjectSynchronizer
import java.io.File
import javax.swing.Icon
import javax.swing.JComponent

class PyDbtProjectGenerator : PythonProjectGenerator<PyDbtProjectGeneratorSettings>() {
  val settings: PyDbtProjectGeneratorSettings = PyDbtProjectGeneratorSettings()

  internal val profilesCombobox: ComboBox<String> = ComboBox()
  /**
   * The combo box takes its model from the shared settings when the generator is constructed, so
   * the profile list shown comes from that settings object.
   */
  init {
    profilesCombobox.model = settings.initProfileNames.get()
  }

  override fun getName(): String = DbtBundle.message("dbt.display.name")
  override fun getLogo(): Icon = DbtIcons.Dbt
  override fun getProjectSettings(): PyDbtProjectGeneratorSettings = settings

  override fun configureProject(project: Project, baseDir: VirtualFile, settings: PyDbtProjectGeneratorSettings, module: Module, synchronizer: PyProjectSynchronizer?) {
    // This uses the settings parameter, which shadows the field. The synchronizer is ignored.
    PyDbtUtil.configureNewDbtProject(project, baseDir, settings, module)
  }

  /**
   * baseDir is ignored. The panel holds the caption and the combo box, stretched across the row.
   */
  override fun getSettingsPanel(baseDir: File?): JComponent? {
    return panel {
      row {
        label(DbtBundle.message("dbt.new.project.template.profile.load.caption"))
        cell(profilesCombobox).align(AlignX.FILL)
      }
    }
  }

}
