package com.intellij.dbt.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.function.Supplier
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel

/** What a new dbt project is made with: the profile, chosen among those of `~/.dbt/profiles.yml`. */
class PyDbtProjectGeneratorSettings {
  val initProfileNames: Supplier<ComboBoxModel<String>> = Supplier { profileNames }
  private val profileNames: DefaultComboBoxModel<String> by lazy { DefaultComboBoxModel(readProfileNames(profilesFile()).toTypedArray()) }

  val profile: String? get() = profileNames.selectedItem as String?

  companion object {
    fun profilesFile(): Path = Paths.get(System.getProperty("user.home"), ".dbt", "profiles.yml")

    /** The top-level keys of a profiles file; "config" holds settings, not a profile. */
    fun readProfileNames(file: Path): List<String> =
      if (!Files.isRegularFile(file)) emptyList()
      else Files.readAllLines(file).mapNotNull { Regex("^([A-Za-z0-9_\\-]+)\\s*:").find(it)?.groupValues?.get(1) }.filter { it != "config" }
  }
}

object PyDbtUtil {
  /** Writes dbt_project.yml, named after the folder and using the chosen profile, and the project's folders. */
  fun configureNewDbtProject(project: Project, baseDir: VirtualFile, settings: PyDbtProjectGeneratorSettings, module: Module) {
    val dir = baseDir.toNioPath()
    val name = baseDir.name.lowercase().replace(Regex("[^a-z0-9_]"), "_")
    val profile = settings.profile ?: name
    Files.writeString(dir.resolve("dbt_project.yml"), """
      |name: '$name'
      |version: '1.0.0'
      |profile: '$profile'
      |model-paths: ["models"]
      |seed-paths: ["seeds"]
      |test-paths: ["tests"]
      |""".trimMargin())
    listOf("models", "seeds", "tests").forEach { Files.createDirectories(dir.resolve(it)) }
  }
}
