// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JPanel

/** A tool-window panel: a toolbar beside or above the content. */
open class SimpleToolWindowPanel(val vertical: Boolean) : JPanel(BorderLayout())
