/*
 * Shared base for the start actions, giving them the bundled start title, no description and the
 * execute icon.
 */
package com.intellij.jupyter.py.server.actions

import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import com.intellij.openapi.project.DumbAwareAction

abstract class JupyterStartServerActionBase : DumbAwareAction(
  JupyterBundle.message("Jupyter.managed.server.start.action.title"),
  null,
  startServerIcon
)
