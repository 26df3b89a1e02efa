/*
 * Shows a non-modal 500×500 dialog whose wrapping panel holds one red, white-text
 * CWMCoolUserWidget per character from '0' to 'Z'.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.WrapLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CWMCoolIconDemoActionDialog internal constructor() : DialogWrapper(null, false) {
    init {
        setSize(500, 500)
        // DialogWrapper's init() builds the content by calling createCenterPanel, so it runs after
        // the size is set.
        init()
    }

    protected override fun createCenterPanel(): JComponent {
        val panel = JPanel(WrapLayout(FlowLayout.LEFT))
        // The range also covers ':' through '@', giving 43 widgets.
        for (c in '0'..'Z') {
            panel.add(CWMCoolUserWidget(c.toString()).apply {
                background = Color.RED
                foreground = Color.WHITE
            })
        }
        return panel
    }
}
