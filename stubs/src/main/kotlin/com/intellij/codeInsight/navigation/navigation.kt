// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement

/** Renders an element in a "go to" popup; the first provider that answers is used. */
interface GotoTargetPresentationProvider {
  fun getTargetPresentation(element: PsiElement, differentNames: Boolean): TargetPresentation?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<GotoTargetPresentationProvider> = ExtensionPointName.create("com.intellij.gotoTargetPresentationProvider")
  }
}

/** The version-control status colour of a file; no file has a status here. */
fun fileStatusAttributes(project: Project, file: VirtualFile?): TextAttributes? = null
