package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

/** Takes the values of a notebook's frame to show them inline; an empty list clears them. */
interface JupyterInlineCallback {
  fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner)
}
