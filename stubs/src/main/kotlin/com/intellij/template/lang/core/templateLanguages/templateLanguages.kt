// Stand-in for the host (template languages plug-in): called members only.
package com.intellij.template.lang.core.templateLanguages

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import standin.host.HostLog

open class PythonTemplateLanguage(val id: String) {
  override fun toString(): String = id
}

/** A module's template language and template folders. */
class TemplatesService private constructor(private val module: Module) {
  @set:JvmName("assignTemplateLanguage")
  var templateLanguage: PythonTemplateLanguage? = null
    set(value) { field = value; HostLog.event("template language of ${module.name}: $value") }
  var templateFolders: Array<VirtualFile> = emptyArray()
    private set

  fun setTemplateFolders(folders: Array<VirtualFile>) {
    templateFolders = folders
    HostLog.event("template folders of ${module.name}: ${folders.map { it.path }}")
  }
  fun setTemplateLanguage(language: PythonTemplateLanguage?) { templateLanguage = language }

  /** Default template files for a new project: the generated project already has what it needs. */
  fun generateTemplates(settings: Any?, contentRoot: VirtualFile) {}

  companion object {
    private val KEY = Key.create<TemplatesService>("TemplatesService")
    @JvmStatic
    fun getInstance(module: Module): TemplatesService = synchronized(module) {
      module.getUserData(KEY) ?: TemplatesService(module).also { module.putUserData(KEY, it) }
    }
  }
}
