/*
 * A reusable callback that looks up the PSI file for one fixed settings virtual file each time it
 * is invoked.
 */
package com.intellij.python.django.model

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiManagerEx

internal class SettingsFileFinder(private val managerEx: PsiManagerEx,
                                  private val settingsVirtualFile: VirtualFile) : () -> PsiFile? {
  override fun invoke(): PsiFile? {
    // The lookup happens on every call, so the result follows the PSI state at call time.
    return managerEx.fileManager.findFile(settingsVirtualFile)
  }
}
