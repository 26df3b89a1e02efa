/*
 * Handles the execute and restart actions of a Jupyter console. Executing passes the document
 * through the Pydev deleteString helper, then lets the base handler record history and call
 * execute, which hands the text to the console view's executeCode.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.jetbrains.python.console.PydevConsoleExecuteActionHandler

class JupyterConsoleActionHandler(
  private val jupyterConsoleView: JupyterConsoleView
) : BaseConsoleExecuteActionHandler(/* preserveMarkup = */ false) {
  /**
   * Restart removes the view's content from the service and then shows new content for the same
   * project and notebook file.
   */
  fun restartConsoleAction(consoleView: JupyterConsoleView) {
    val service = ApplicationManager.getApplication().service<JupyterConsoleService>()
    service.removeConsoleViewContent(consoleView)

    service.showConsoleViewContent(consoleView.project, consoleView.realNotebookVirtualFile)
  }

  override fun runExecuteAction(consoleView: LanguageConsoleView) {
    val doc = jupyterConsoleView.editorDocument
    // A zero-width marker at the document end that grows only with text added after it; it is the
    // range given to deleteString.
    val endMarker = doc.createRangeMarker(doc.textLength, doc.textLength)
    endMarker.isGreedyToLeft = false
    endMarker.isGreedyToRight = true
    PydevConsoleExecuteActionHandler.deleteString(doc, endMarker)
    copyToHistoryAndExecute(consoleView)
  }

  private fun copyToHistoryAndExecute(console: LanguageConsoleView) {
    super.runExecuteAction(console)
  }

  override fun execute(text: String, console: LanguageConsoleView) {
    jupyterConsoleView.executeCode(text)
  }
}
