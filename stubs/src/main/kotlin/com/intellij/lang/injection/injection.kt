// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** No fragments are injected here, so every file is its own top-level file. */
class InjectedLanguageManager private constructor() {
  fun getTopLevelFile(element: PsiFile): PsiFile = element

  companion object {
    private val instance = InjectedLanguageManager()
    @JvmStatic fun getInstance(project: Project): InjectedLanguageManager = instance
  }
}
