/*
 * Runs one piece of console input: either echoes the text into the web console or records the
 * editor range in history, then adds the text to console history and hands it to the JavaScript
 * debugger execute handler. Callers run the task by invoking it as a no-argument function.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.TextRange

internal class ConsoleExecuteTask(private val range: TextRange?, private val consoleView: LanguageConsoleView, private val text: String,
                                 private val editor: EditorEx?,
                                 private val consoleExecuteActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler) : () -> Unit {
  override fun invoke() {
    // With no range, the text is echoed as an EVAL_IN user-input message; with a range, editor
    // must be non-null or the !! throws.
    if (range == null) {
      (consoleView as WebConsoleView).startMessage(WebConsoleView.MessageType.EVAL_IN, ConsoleViewContentType.USER_INPUT)
      consoleView.print(text, ConsoleViewContentType.USER_INPUT)
      // A newline is added only when missing, so the next console output starts on its own line.
      if (!text.endsWith("\n")) {
        consoleView.print("\n", ConsoleViewContentType.USER_INPUT)
      }
    }
    else {
      (consoleView as WebConsoleView).addTextRangeToHistory(range, editor!!)
    }

    // History is updated before the handler executes the text.
    ConsoleHistoryController.addToHistory(consoleView, text)
    consoleExecuteActionHandler.execute(text, consoleView)
  }
}
