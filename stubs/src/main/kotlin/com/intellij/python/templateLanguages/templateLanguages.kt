// Stand-in for the host (Python template languages): called members only.
package com.intellij.python.templateLanguages

import com.intellij.facet.ui.ValidationResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage

object PyTemplatesUtil {
  /** Installing template engines from a package index is not done here. */
  @JvmStatic
  fun installTemplateEngine(settings: Any?, sdk: Sdk, project: Project, prefix: String) {}

  /** Null: nothing to warn about. */
  @JvmStatic
  fun checkInstalled(sdk: Sdk?, language: PythonTemplateLanguage?, prefix: String): ValidationResult? = null
}
