/*
 * Supplies a single back-navigation gutter marker for an anchor element. Its builder ignores the
 * web application contexts and always emits one marker. On a click, the shared handler logs a
 * usage event, looks for an editor that is already showing the element's file, and passes the
 * element and the contexts it receives to NavigateBackGotoTargetHandler.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.openapi.editor.EditorFactory
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.PyEndpointsBundle
import com.intellij.python.endpoints.PythonEndpointsIcons
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.WebStructureLineMarkerInfo
import com.intellij.python.endpoints.WebStructureMultiLineMarkerInfoBuilder
import com.intellij.python.endpoints.WebStructureUsagesCollector
import java.awt.event.MouseEvent

internal class NavigateBackLineMarkerInfo private constructor(
    element: PsiElement
) : WebStructureLineMarkerInfo(
    element = element,
    icon = PythonEndpointsIcons.WebStructure.BackNavigation,
    tooltipProvider = { PyEndpointsBundle.message("web.structure.line.marker.navigate.back") },
    accessibleNameProvider = { PyEndpointsBundle.message("web.structure.line.marker.navigate.back.accessible.name") },
    navHandler = NavigateBackNavigationHandler
) {
    object NavigateBackNavigationHandler : WebStructureNavigationHandler() {
        override fun navigate(mouseEvent: MouseEvent, element: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>) {
            // The event is logged before the editor lookup, so it is recorded even when no
            // navigation follows.
            WebStructureUsagesCollector.logNavigateBack(WebStructureUsagesCollector.Origin.GUTTER_LINE_MARKER)
            val file = element.containingFile
            // Only the first editor already open on the file's document is used. If the file is
            // not open anywhere, the click does nothing beyond logging.
            val editor = file.fileDocument.let { document -> EditorFactory.getInstance().getEditors(document).firstOrNull() }
            if (editor != null) {
                val handler = NavigateBackGotoTargetHandler(
                    webApplicationContexts = webApplicationContexts,
                    element = element
                )
                handler.invoke(element.project, editor, file)
            }
        }
    }

    class NavigateBackMultiLineMarkerInfoBuilder() : WebStructureMultiLineMarkerInfoBuilder {
        override fun build(anchor: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Sequence<WebStructureLineMarkerInfo> {
            // The contexts are not read here, so every anchor gets exactly one marker, however
            // many applications or paths it serves.
            return sequenceOf(NavigateBackLineMarkerInfo(anchor))
        }
    }
}
