/*
 * Builds one copy-icon gutter marker per anchor and handles clicks on it. `build` asks
 * `commonPathMasked` for a path text from the anchor's web application contexts and shows it in
 * the tooltip. A click goes to the shared wrapper object, which logs a gutter-origin usage event
 * and then hands the event and element to `CopyToClipboardNavigationHandler`.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.PyEndpointsBundle
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.WebStructureLineMarkerInfo
import com.intellij.python.endpoints.WebStructureMultiLineMarkerInfoBuilder
import com.intellij.python.endpoints.WebStructureUsagesCollector
import com.intellij.python.endpoints.commonPathMasked
import java.awt.event.MouseEvent
import kotlin.sequences.Sequence

/**
 * The constructor is private, so instances come only from the nested builder, which supplies the
 * tooltip and click handler.
 */
internal class CopyToClipboardLineMarkerInfo private constructor(
  element: PsiElement,
  tooltipProvider: (PsiElement) -> String,
  navHandler: GutterIconNavigationHandler<PsiElement>,
) : WebStructureLineMarkerInfo(element, AllIcons.Actions.Copy, tooltipProvider, { PyEndpointsBundle.message("web.structure.line.marker.copy.to.clipboard.accessible.name") }, navHandler) {

  class CopyToClipboardMultiLineMarkerInfoBuilder : WebStructureMultiLineMarkerInfoBuilder {
    override fun build(
      anchor: PsiElement,
      webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>,
    ): Sequence<WebStructureLineMarkerInfo> {
      // The path is computed once per build, and the tooltip lambda captures it, so the tooltip
      // shows the text from build time.
      val path = commonPathMasked(webApplicationContexts)
      val copyToClipboard = CopyToClipboardLineMarkerInfo(anchor, { PyEndpointsBundle.message("web.structure.line.marker.copy.to.clipboard", path) }, CopyToClipboardNavigationHandlerWrapper)

      // The sequence always holds exactly one marker, however many web application contexts the
      // anchor has.
      return sequenceOf(copyToClipboard)
    }

    object CopyToClipboardNavigationHandlerWrapper : GutterIconNavigationHandler<PsiElement> {
      override fun navigate(event: MouseEvent, element: PsiElement) {
        // The usage event is logged before the copy so that it records the click itself, whatever
        // the copy step then does.
        WebStructureUsagesCollector.logCopyToClipboard(WebStructureUsagesCollector.Origin.GUTTER_LINE_MARKER, event)
        CopyToClipboardNavigationHandler.navigate(event, element)
      }
    }
  }
}
