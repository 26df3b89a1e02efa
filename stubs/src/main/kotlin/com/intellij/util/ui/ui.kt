// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui

import javax.swing.border.EmptyBorder

/** An empty border of [offset] pixels on each side. */
class JBEmptyBorder(offset: Int) : EmptyBorder(offset, offset, offset, offset)
