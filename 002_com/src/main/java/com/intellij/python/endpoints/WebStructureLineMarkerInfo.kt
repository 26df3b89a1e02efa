/*
 * Gutter marker for web-structure endpoints that sits at the right edge of the element's text
 * range and is merged only with other markers of this type (or a subclass) anchored to the same
 * element. The one tooltip provider fills both text slots of the base class, and a merged group
 * always shows the shared gutter-actions icon.
 */
package com.intellij.python.endpoints

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import java.util.function.Supplier
import javax.swing.Icon

open class WebStructureLineMarkerInfo(
  element: PsiElement,
  icon: Icon,
  tooltipProvider: (PsiElement) -> String,
  accessibleNameProvider: Supplier<String>,
  navHandler: GutterIconNavigationHandler<PsiElement>
) : MergeableLineMarkerInfo<PsiElement>(
  element,
  element.textRange,
  icon,
  tooltipProvider,
  tooltipProvider,
  navHandler,
  GutterIconRenderer.Alignment.RIGHT,
  accessibleNameProvider
) {
  override fun canMergeWith(info: MergeableLineMarkerInfo<*>): Boolean =
    info is WebStructureLineMarkerInfo && element == info.element

  override fun getCommonIcon(infos: List<MergeableLineMarkerInfo<*>>): Icon = PythonEndpointsIcons.WebStructure.GutterActions

}
