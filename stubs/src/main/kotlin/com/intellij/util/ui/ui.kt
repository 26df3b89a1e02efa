// Stand-in for the host (UI helpers of the IDE platform): called members only.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JRootPane
import javax.swing.SwingUtilities

object JBUI {
  /** Scales a size for the screen; the stand-in's scale is 1. */
  @JvmStatic
  fun scale(size: Int): Int = size

  object Borders {
    @JvmStatic
    fun empty(offset: Int): javax.swing.border.Border = javax.swing.border.EmptyBorder(offset, offset, offset, offset)
  }

  object CurrentTheme {
    object Validator {
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xFFF5E6)
    }
  }
}

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable)

  @JvmStatic
  fun getRootPane(component: Component?): JRootPane? = component?.let { SwingUtilities.getRootPane(it) }

  @JvmStatic
  fun getLabelInfoForeground(): Color = Color.GRAY

  /** The component and all components inside it, parents first. */
  @JvmStatic
  fun uiTraverser(root: Component?): com.intellij.util.containers.JBTreeTraverser<Component> =
    com.intellij.util.containers.JBTreeTraverser.from<Component> { (it as? java.awt.Container)?.components?.toList().orEmpty() }.withRoot(root)
}

/** A flow layout that wraps its rows. */
class WrapLayout(align: Int) : FlowLayout(align)

/**
 * The text an empty component shows: a main line and secondary fragments, some of them links. The host
 * takes the clicks on [owner] to the links; this stand-in draws nothing, so it keeps no owner.
 */
abstract class StatusText @JvmOverloads constructor(owner: Component? = null) {
  private var myText: String = ""
  /** The secondary fragments with the action that clicking each runs (null: plain text). */
  val secondaryFragments: MutableList<Pair<String, java.awt.event.ActionListener?>> = mutableListOf()

  /** Whether the text shows now; the owner decides. */
  protected open fun isStatusVisible(): Boolean = true

  val isShowing: Boolean get() = isStatusVisible()

  fun getText(): String = myText
  fun setText(text: String): StatusText = apply { myText = text }

  fun appendSecondaryText(text: String, attributes: com.intellij.ui.SimpleTextAttributes, listener: java.awt.event.ActionListener?): StatusText =
    apply { secondaryFragments += text to listener }
}

/** An empty border of [offset] pixels on each side. */
class JBEmptyBorder(offset: Int) : javax.swing.border.EmptyBorder(offset, offset, offset, offset)
