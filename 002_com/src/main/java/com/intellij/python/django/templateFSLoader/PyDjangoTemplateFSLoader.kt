// Stand-in for the host (Django plug-in, template settings editors): called members only. Kept in
// 002_com: it hands out the project's DjangoTemplateFSLoader8.
package com.intellij.python.django.templateFSLoader

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.psi.PyElementGenerator
import com.jetbrains.python.psi.PyFile

/**
 * Edits the template settings (language and folders) of a Django settings file.
 */
abstract class PyDjangoTemplateFSLoader(settingsPy: PyFile) {
  protected val mySettingsPy: PyFile = settingsPy

  protected val generatorAndLevel: Pair<LanguageLevel, PyElementGenerator>
    get() = LanguageLevel.forElement(mySettingsPy) to PyElementGenerator.getInstance(mySettingsPy.project)

  abstract suspend fun setLanguage(language: com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage)

  /** [folder] is a Python expression for the templates folder. */
  abstract suspend fun setFolder(folder: String)

  abstract fun isInTemplatesDirsList(element: PsiElement): Boolean

  companion object {
    /** The settings of Django 1.8 and later keep the template engines in the TEMPLATES list. */
    @JvmStatic
    fun getForSettings(settingsPy: PyFile): PyDjangoTemplateFSLoader = DjangoTemplateFSLoader8(settingsPy)
  }
}
