// Stand-in for the host (split-mode UI DSL): called members only.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

class BeCollapsiblePanel(val title: String, content: BeControl, expanded: Boolean) : BeControl() {
  private val expandedProperty = Property(expanded)

  init {
    children += content
  }

  /**
   * Never changes in this stub; a real panel's follows the user's toggling.
   */
  fun isExpanded(): IPropertyView<Boolean> = expandedProperty
}

fun inCollapsiblePanel(content: BeControl, title: String, expanded: Boolean): BeCollapsiblePanel = BeCollapsiblePanel(title, content, expanded)

fun BeControl.setVisibility(visible: Boolean) = this.visible.set(visible)
