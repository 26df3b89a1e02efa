/*
 * Builds how a web-structure navigation target looks in go-to popups: the URL path as the main
 * text, a back-navigation icon, and the file name as the container. The location shows the Python
 * module's qualified name with the web framework's logo. The text is styled by the file's status.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.navigation.GotoTargetPresentationProvider
import com.intellij.codeInsight.navigation.fileStatusAttributes
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.PythonEndpointsIcons
import com.intellij.python.endpoints.WebApplicationLogo
import com.intellij.python.endpoints.toStringWithLeadingSlash
import com.jetbrains.python.extensions.qName
import com.jetbrains.python.psi.PyFile

class WebStructureGotoTargetPresentationProvider : GotoTargetPresentationProvider {
  override fun getTargetPresentation(element: PsiElement, differentNames: Boolean): TargetPresentation? {
    // Returning null for other elements leaves their presentation to other providers.
    if (element !is WebStructureNavigatablePsiElement) return null
    val path = element.urlPath.toStringWithLeadingSlash()

    // A file that is not a PyFile, or has no qualified name, gives null location text.
    val locationText = (element.containingFile as? PyFile)?.qName?.toString()
    // When the module, its web application or the provider is missing, the neutral application
    // logo is used instead.
    val logo = element.moduleWebApplication?.webApplication?.provider?.webApplicationLogo ?: WebApplicationLogo.APP_NEUTRAL

    return TargetPresentation
      .builder(path)
      .icon(PythonEndpointsIcons.WebStructure.BackNavigation)
      .containerText(element.containingFile.name)
      .locationText(locationText, logo.icon)
      .presentableTextAttributes(fileStatusAttributes(element.project, element.psiElement.containingFile.virtualFile))
      .presentation()
  }
}
