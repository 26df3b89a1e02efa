/*
 * Collects the back-navigation targets of an endpoint from its web application contexts, then
 * opens the single target in the editor or lets the user pick one from a list popup; navigation
 * goes by the target's file and text offset.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.navigation.GotoTargetPresentationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.PythonEndpointsIcons
import com.intellij.python.endpoints.UrlPathsMethods

/**
 * Goes from an endpoint [element] back to the routes that mount it: straight there when there is one,
 * else through a popup of the routes, each shown by the registered goto-target presentations.
 */
internal class NavigateBackGotoTargetHandler(
  private val webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>,
  private val element: PsiElement,
) {
  fun invoke(project: Project, editor: Editor, file: PsiFile) {
    // Only paths that carry a back-navigation element whose smart pointer still resolves become
    // targets, and a pair of the same element and URL path is kept once even when several
    // applications lead to it.
    val targets = webApplicationContexts.flatMap { (application, urlPathsMethods) ->
      urlPathsMethods.urlPaths.mapNotNull { (urlPath, backNavigation) ->
        backNavigation?.pointer?.element?.let { WebStructureNavigatablePsiElement(urlPath, application, it) }
      }
    }.distinctBy { it.psiElement to it.urlPath }
    when (targets.size) {
      // With no resolvable route nothing happens and no popup is shown.
      0 -> return
      1 -> navigate(project, targets.single())
      else -> {
        val step = object : BaseListPopupStep<WebStructureNavigatablePsiElement>(null, targets, PythonEndpointsIcons.WebStructure.BackNavigation) {
          override fun getTextFor(value: WebStructureNavigatablePsiElement): String {
            // The first provider that returns a presentation wins; when none does, the route is
            // shown by its source text.
            val presentation = GotoTargetPresentationProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getTargetPresentation(value, false) }
                               ?: return value.psiElement.text
            // Null parts are dropped, e.g. "path", null and "urls.py" give "path urls.py".
            return listOfNotNull(presentation.presentableText, presentation.containerText, presentation.locationText).joinToString(" ")
          }

          override fun onChosen(selectedValue: WebStructureNavigatablePsiElement?, finalChoice: Boolean): PopupStep<*>? {
            selectedValue?.let { navigate(project, it) }
            // The popup closes after any choice, even a null selection.
            return FINAL_CHOICE
          }
        }
        JBPopupFactory.getInstance().createListPopup(step).showInBestPositionFor(editor)
      }
    }
  }

  private fun navigate(project: Project, target: WebStructureNavigatablePsiElement) {
    // An element without a virtual file, such as an in-memory one, cannot be opened and is
    // skipped.
    val file = target.psiElement.containingFile.virtualFile ?: return
    OpenFileDescriptor(project, file, target.psiElement.textOffset).navigate(true)
  }
}
