// Stand-in for the host (IDE platform, project view): called members only.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

/** How a project-view node shows: plain text, or coloured fragments, and an icon. */
class PresentationData {
  var presentableText: String? = null
  var icon: Icon? = null
    private set
  val coloredText = mutableListOf<PresentableNodeDescriptor.ColoredFragment>()

  fun setIcon(icon: Icon?) { this.icon = icon }
  fun addText(text: String?, attributes: SimpleTextAttributes) = addText(PresentableNodeDescriptor.ColoredFragment(text.orEmpty(), attributes))
  fun addText(fragment: PresentableNodeDescriptor.ColoredFragment) { coloredText += fragment }
}

/** The project view's options. */
interface ViewSettings
