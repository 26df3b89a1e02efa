// Stand-in for the host (IDE platform, Swing components): called members only.
package com.intellij.ui.components

import javax.swing.JCheckBox
import javax.swing.JTextField

open class JBCheckBox(text: String?) : JCheckBox(text)

open class JBTextField : JTextField()
