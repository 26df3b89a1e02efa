/*
 * An action tied at construction to one console view. When triggered, it passes that same view to
 * the view's own action handler to restart the console.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterConsoleRestartAction(
  private val consoleView: JupyterConsoleView
) : AnAction(
  JupyterBundle.message("action.restart.JupyterConsole.text"),
  JupyterBundle.message("action.restart.JupyterConsole.description"),
  AllIcons.Actions.Restart) {
  override fun actionPerformed(e: AnActionEvent) {
    consoleView.myJupyterConsoleActionHandler.restartConsoleAction(consoleView)
  }
}
