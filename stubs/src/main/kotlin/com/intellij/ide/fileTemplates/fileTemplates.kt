// Stand-in for the host (IDE platform): called members only. Internal templates are the class
// path's `fileTemplates/internal/<name>.<extension>.ft` files; `${NAME}` takes the attribute NAME.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project
import java.util.Properties

class FileTemplate(val name: String, private val text: String) {
  fun getText(attributes: Properties): String =
    Regex("""\$\{(\w+)}""").replace(text) { attributes.getProperty(it.groupValues[1]) ?: it.value }
}

class FileTemplateManager private constructor(private val project: Project?) {
  /** Properties every template gets: the user and the date. */
  val defaultProperties: Properties
    get() = Properties().also {
      it.setProperty("USER", System.getProperty("user.name"))
      it.setProperty("DATE", java.time.LocalDate.now().toString())
      project?.let { p -> it.setProperty("PROJECT_NAME", p.name) }
    }

  fun getInternalTemplate(name: String): FileTemplate {
    val loader = Thread.currentThread().contextClassLoader ?: FileTemplateManager::class.java.classLoader
    val resource = EXTENSIONS.firstNotNullOfOrNull { ext -> loader.getResource("fileTemplates/internal/$name.$ext.ft") }
      ?: throw IllegalStateException("Template not found: $name")
    return FileTemplate(name, resource.readText())
  }

  companion object {
    private val EXTENSIONS = listOf("ipynb")
    private val default = FileTemplateManager(null)
    @JvmStatic
    fun getDefaultInstance(): FileTemplateManager = default
    @JvmStatic
    fun getInstance(project: Project): FileTemplateManager = FileTemplateManager(project)
  }
}
