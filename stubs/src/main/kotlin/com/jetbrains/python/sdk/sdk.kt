// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.psi.PsiElement

object PythonSdkUtil {
  /** The interpreter of the element's module; this host sets up no module interpreters, so there is none. */
  @JvmStatic
  fun findPythonSdk(element: PsiElement?): Sdk? = null
}
