// Stand-in for the host (Django plug-in, wizard settings): called members only.
package com.intellij.python.django.facet

import com.intellij.facet.ui.FacetValidatorsManager
import com.intellij.facet.ui.ValidationResult
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage
import javax.swing.JPanel

/** What the Django wizard asks for. */
class DjangoWizardSettingsHolder {
  private var mySdk: Sdk? = null
  val sdk: Sdk? get() = mySdk
  fun setSdk(sdk: Sdk?) { mySdk = sdk }

  var projectName: String = ""
  var applicationName: String? = null
  var templatesFolder: String? = "templates"
  var templateLanguage: PythonTemplateLanguage? = null
  var isEnableAdmin: Boolean = true
  var installFramework: Boolean = false
  fun installFramework(): Boolean = installFramework
}

/**
 * The Django part of the wizard. Its fields start from the system properties
 * `django.wizard.application`, `django.wizard.templates`, `django.wizard.admin` (the person's input).
 */
class DjangoProjectCreateWizardPanel(private val errorCallback: (String?) -> Unit) : JPanel() {
  @set:JvmName("setProjectNameValue")
  var projectName: String = ""
  var applicationName: String? = System.getProperty("django.wizard.application")
  var templatesFolder: String? = System.getProperty("django.wizard.templates") ?: "templates"
  var enableAdmin: Boolean = System.getProperty("django.wizard.admin")?.toBoolean() ?: true
  val templatesPanel: TemplatesPanel = TemplatesPanel()
  private var validators: FacetValidatorsManager? = null

  class TemplatesPanel {
    var templateLanguage: PythonTemplateLanguage? = null
  }

  /** The project name follows the last segment of the chosen location. */
  fun setProjectName(newLocation: String) {
    projectName = newLocation.trimEnd('/').substringAfterLast('/')
    validators?.validate()
  }

  fun registerValidators(manager: FacetValidatorsManager) { validators = manager }

  fun saveSettings(settings: DjangoWizardSettingsHolder) {
    settings.projectName = projectName
    settings.applicationName = applicationName
    settings.templatesFolder = templatesFolder
    settings.templateLanguage = templatesPanel.templateLanguage
    settings.isEnableAdmin = enableAdmin
  }

  /** The project and application names must be Python identifiers and must differ. */
  fun validateDjangoNames(projectName: String): ValidationResult {
    validateProjectName(projectName).takeIf { !it.isOk }?.let { errorCallback(it.errorMessage); return it }
    val app = applicationName
    if (!app.isNullOrEmpty() && (!isIdentifier(app) || app == projectName)) {
      return ValidationResult("Invalid application name: $app").also { errorCallback(it.errorMessage) }
    }
    return ValidationResult.OK
  }

  companion object {
    private val KEYWORDS = setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def",
                                 "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is",
                                 "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield")

    private fun isIdentifier(name: String): Boolean =
      name.isNotEmpty() && (name[0].isLetter() || name[0] == '_') && name.all { it.isLetterOrDigit() || it == '_' } && name !in KEYWORDS

    @JvmStatic
    fun validateProjectName(name: String): ValidationResult =
      if (isIdentifier(name)) ValidationResult.OK else ValidationResult("Invalid project name: $name")
  }
}
