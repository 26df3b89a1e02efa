// Stand-in for the host (IDE platform, tables): called members only.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText

/** A table that shows [getEmptyText] while it has no rows. */
open class JBTable : javax.swing.JTable() {
  open fun getEmptyText(): StatusText = object : StatusText() {}
}
