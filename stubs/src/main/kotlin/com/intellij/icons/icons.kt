// Stand-in for the host (IDE platform, icons): called members only. No images here.
package com.intellij.icons

import javax.swing.Icon

object AllIcons {
  object Expui {
    object FileTypes {
      @JvmField val Properties: Icon? = null
    }
    object Nodes {
      @JvmField val DataTables: Icon? = null
      @JvmField val Function: Icon? = null
    }
  }
}
