/*
 * Styles a popup's bottom editor pane by giving its text the label-info foreground colour.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.util.ui.UIUtil

import javax.swing.JEditorPane

internal object CreatePopupBottomPaneStyle: (JEditorPane) -> Unit {
  override fun invoke(pane: JEditorPane) {
    pane.foreground = UIUtil.getLabelInfoForeground()
  }
}
