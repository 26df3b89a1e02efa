// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.ui

import com.intellij.openapi.editor.colors.TextAttributesKey

object DebuggerColors {
  @JvmField val INLINED_VALUES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEBUGGER_INLINED_VALUES")
}
