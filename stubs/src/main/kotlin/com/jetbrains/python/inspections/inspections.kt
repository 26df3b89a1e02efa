// Stand-in for the host (Python plug-in, inspections): called members only.
package com.jetbrains.python.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiReference

/**
 * Adds fixes for a reference that resolves to nothing (extension point
 * `Pythonid.unresolvedReferenceQuickFixProvider`); [existing] holds the fixes offered so far.
 */
interface PyUnresolvedReferenceQuickFixProvider {
  fun registerQuickFixes(reference: PsiReference, existing: MutableList<LocalQuickFix>)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyUnresolvedReferenceQuickFixProvider> =
      ExtensionPointName("Pythonid.unresolvedReferenceQuickFixProvider", PyUnresolvedReferenceQuickFixProvider::class.java)
  }
}
