/*
 * A resolvable exception whose resolve does nothing, flagged so it is not logged as failed.
 */
package com.intellij.jupyter.py.connections.management

import org.jetbrains.plugins.notebooks.jupyter.connections.exceptions.JupyterResolvableException

class JupyterStartCancelException() : JupyterResolvableException() {
  override fun resolve() = Unit

  override val shouldNotLogAsFailed: Boolean
    get() = true
}
