/*
 * Copies an endpoint URL path to the clipboard and confirms it with a short hint shown at the
 * mouse position. `navigate` collects the distinct paths from the element's web application
 * contexts. Zero or one path is copied at once. Two or more open a popup list, and the chosen path
 * is copied through the same `copyToClipboardWithHint` routine.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.PyEndpointsBundle
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.commonPathMasked
import com.intellij.python.endpoints.uniquePathHttpMethods
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.event.MouseEvent
import javax.swing.JComponent

internal object CopyToClipboardNavigationHandler : WebStructureNavigationHandler() {
  override fun navigate(mouseEvent: MouseEvent, element: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>) {
    // Only the keys (the distinct paths) matter here, and the HTTP methods paired with them are
    // dropped.
    val paths = uniquePathHttpMethods(webApplicationContexts).keys
    when (paths.size) {
      in 0..1 -> copyToClipboardWithHint(commonPathMasked(paths), mouseEvent)
      else -> {
        // Each pick in the popup copies that path and shows the hint at the original click point,
        // not at the popup.
        val selectAndCopyPathStep = UrlPathListPopupStep(AllIcons.Actions.Copy, paths) { path -> copyToClipboardWithHint(path, mouseEvent) }
        val popup = JBPopupFactory.getInstance().createListPopup(selectAndCopyPathStep)

        popup.show(RelativePoint(mouseEvent))
      }
    }
  }

  internal fun copyToClipboardWithHint(text: String, mouseEvent: MouseEvent) {
    CopyPasteManager.copyTextToClipboard(text)
    val hint = buildHint()
    val point = RelativePoint(mouseEvent)

    // The hint is anchored at the click point and passes no flags, with a 750 millisecond timeout.
    HintManager.getInstance().showHint(hint, point, 0, 750)
  }

  private fun buildHint(): JComponent {
    val label = HintUtil.createInformationLabel(SimpleColoredText(PyEndpointsBundle.message("web.structure.copy.path.to.clipboard"), SimpleTextAttributes.REGULAR_ATTRIBUTES), AllIcons.Actions.Copy)
    // A 5-pixel empty border pads the icon and message inside the hint.
    label.border = JBUI.Borders.empty(5)

    return label
  }
}
