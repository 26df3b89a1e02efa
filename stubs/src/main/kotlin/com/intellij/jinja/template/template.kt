// Stand-in for the host (template languages plug-in): called members only.
package com.intellij.jinja.template

import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage

class DjangoTemplateLanguage private constructor() : PythonTemplateLanguage("Django") {
  companion object {
    @JvmField val INSTANCE = DjangoTemplateLanguage()
  }
}
