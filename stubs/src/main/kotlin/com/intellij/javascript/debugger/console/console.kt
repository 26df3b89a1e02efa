// Stand-in for the host (the JavaScript debugger's console): called members only. The console's
// output is kept as text.
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.TextRange
import org.jetbrains.debugger.EvaluateContext

/** The debugger's console: messages, each started by its kind's marker, and what was printed. */
open class WebConsoleView : LanguageConsoleView {
  enum class MessageType(val marker: String) { EVAL_IN("> "), EVAL_OUT("< ") }

  val output: StringBuilder = StringBuilder()

  fun startMessage(type: MessageType, contentType: ConsoleViewContentType) = print(type.marker, contentType)

  override fun print(text: String, contentType: ConsoleViewContentType) { output.append(text) }

  /** Shows the text of [range] in [editor] as the input that runs. */
  fun addTextRangeToHistory(range: TextRange, editor: EditorEx) {
    startMessage(MessageType.EVAL_IN, ConsoleViewContentType.USER_INPUT)
    print(range.substring(editor.document.text).trimEnd('\n') + "\n", ConsoleViewContentType.USER_INPUT)
  }
}

/** Runs a console's input: evaluates it in the paused frame, or the global scope, and prints the result. */
open class JavaScriptDebuggerConsoleExecuteActionHandler(private val evaluateContext: () -> EvaluateContext?) {
  open fun execute(text: String, console: LanguageConsoleView) {
    val context = evaluateContext() ?: return
    context.evaluate(text).onSuccess {
      (console as? WebConsoleView)?.startMessage(WebConsoleView.MessageType.EVAL_OUT, ConsoleViewContentType.NORMAL_OUTPUT)
      console.print("${it.value.valueString}\n", ConsoleViewContentType.NORMAL_OUTPUT)
    }
  }
}
