/*
 * Shared base for the stop actions, giving them the bundled stop title, no description and the
 * suspend icon.
 */
package com.intellij.jupyter.py.server.actions

import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import com.intellij.openapi.project.DumbAwareAction

abstract class JupyterStopManageActionBase : DumbAwareAction(
  JupyterBundle.message("Jupyter.managed.server.stop.action.title"),
  null,
  stopServerIcon
)
