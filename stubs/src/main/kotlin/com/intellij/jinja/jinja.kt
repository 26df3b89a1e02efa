// Stand-in for the host (template languages plug-in): called members only.
package com.intellij.jinja

import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage

class Jinja2Language private constructor() : PythonTemplateLanguage("Jinja2") {
  companion object {
    @JvmField val INSTANCE = Jinja2Language()
  }
}
