// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.colors

import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * Creates three named text attribute keys for colour schemes.
 */
@JvmField val CELL_MARKER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("JUPYTER.CELL_MARKER")
@JvmField val INLINE_VALUES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("JUPYTER.INLINE_VALUES")
@JvmField val SELECTED_CELL: TextAttributesKey = TextAttributesKey.createTextAttributesKey("JUPYTER.SELECTED_CELL")
