/*
 * Creates a dbt project through the one registered Python project generator. It checks that the
 * generator lists the profile names from the user's profiles.yml and shows its combobox in the
 * settings panel. It also checks that dbt_project.yml gets the chosen profile and a project name
 * derived from the folder. user.home points at a temp directory so the written profiles.yml is the
 * one read, and finally restores the old value.
 */
package com.intellij.dbt.python

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.python.newProject.PythonProjectGenerator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class PyDbtProjectGeneratorTest {
  @Test
  fun `a new dbt project uses the profile chosen among the user's profiles`(@TempDir home: Path, @TempDir dir: Path) {
    val oldHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    try {
      Files.createDirectories(home.resolve(".dbt"))
      // The top-level keys are config, jaffle and warehouse, and only jaffle and warehouse appear
      // as profiles.
      Files.writeString(home.resolve(".dbt/profiles.yml"), "config:\n  send_anonymous_usage_stats: false\njaffle:\n  target: dev\nwarehouse:\n  target: prod\n")
      @Suppress("UNCHECKED_CAST")
      val generator = PythonProjectGenerator.EP_NAME.extensionList.single() as PythonProjectGenerator<PyDbtProjectGeneratorSettings>
      assertEquals("dbt", generator.getName())
      val combo = (generator as PyDbtProjectGenerator).profilesCombobox
      assertEquals(listOf("jaffle", "warehouse"), (0 until combo.model.size).map { combo.model.getElementAt(it) })
      assertTrue(generator.getSettingsPanel(null)!!.components.flatMap { (it as javax.swing.JPanel).components.toList() }.contains(combo))
      // Selecting warehouse here makes it the profile written into the project below.
      combo.model.selectedItem = "warehouse"

      val projectDir = Files.createDirectories(dir.resolve("My Shop"))
      val project = Host.openProject(projectDir.toString())
      val baseDir = LocalFileSystem.getInstance().findFileByNioFile(projectDir)!!
      generator.generateProject(project, baseDir, generator.getProjectSettings(), ModuleUtilCore.findModuleForFile(baseDir, project)!!)
      val text = Files.readString(projectDir.resolve("dbt_project.yml"))
      // The folder My Shop becomes the project name my_shop: lower case, with the space turned
      // into an underscore.
      assertTrue(text.contains("name: 'my_shop'") && text.contains("profile: 'warehouse'"), text)
      assertTrue(Files.isDirectory(projectDir.resolve("models")))
      Host.closeProject(project)
    }
    finally {
      System.setProperty("user.home", oldHome)
    }
  }
}
