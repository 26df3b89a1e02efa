package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.getProjectWebStructure
import java.awt.event.MouseEvent

/**
 * A click on a web-structure gutter icon: the contexts of the endpoint element are resolved at click
 * time, from the icon's anchor up to the first element that has some.
 */
abstract class WebStructureNavigationHandler : GutterIconNavigationHandler<PsiElement> {
  override fun navigate(e: MouseEvent, elt: PsiElement) {
    val projectWebStructure = getProjectWebStructure(elt.project) ?: return
    val contexts = generateSequence(elt) { it.parent }
                     .map { projectWebStructure.resolveWebApplicationContexts(it) }
                     .firstOrNull { it.isNotEmpty() } ?: return
    navigate(e, elt, contexts)
  }

  abstract fun navigate(mouseEvent: MouseEvent, element: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>)
}
