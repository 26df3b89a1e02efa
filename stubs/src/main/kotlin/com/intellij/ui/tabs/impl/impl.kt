// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.tabs.impl

import com.intellij.ui.tabs.JBTabs
import javax.swing.JPanel

open class JBTabsImpl : JPanel(), JBTabs {
  var borderThickness: Int = 1
}

class JBEditorTabs : JBTabsImpl()
