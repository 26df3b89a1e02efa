// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    @JvmField
    val INSTANCE: PythonLanguage = PythonLanguage()
    @JvmStatic
    fun getInstance(): PythonLanguage = INSTANCE
  }
}

class PythonFileType private constructor() : LanguageFileType(PythonLanguage.INSTANCE) {
  override val name: String get() = "Python"
  override val defaultExtension: String get() = "py"

  companion object {
    @JvmField
    val INSTANCE: PythonFileType = PythonFileType()
  }
}
