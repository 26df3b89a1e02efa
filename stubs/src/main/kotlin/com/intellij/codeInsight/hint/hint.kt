// Stand-in for the host (IDE platform): called members only.
package com.intellij.codeInsight.hint

import com.intellij.ui.SimpleColoredText
import com.intellij.ui.awt.RelativePoint
import standin.host.HostLog
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel

class HintManager private constructor() {
  /** Shows [component] at [point]; here the hint's text is recorded. */
  fun showHint(component: JComponent, point: RelativePoint, flags: Int, timeout: Int) {
    HostLog.event("hint: ${(component as? JLabel)?.text ?: component}")
  }

  companion object {
    private val instance = HintManager()
    @JvmStatic
    fun getInstance(): HintManager = instance
  }
}

object HintUtil {
  @JvmStatic
  fun createInformationLabel(text: SimpleColoredText, icon: Icon?): JLabel = JLabel(text.toString(), icon, JLabel.LEADING)
}
