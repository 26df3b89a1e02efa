// Stand-in for the host (IDE platform, consoles): called members only.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** A console of a language: an input editor under a history viewer of what ran. Consoles that keep no editors inherit the defaults. */
interface LanguageConsoleView : ConsoleView, Disposable {
  val project: Project get() = throw UnsupportedOperationException("$this has no project")
  val consoleEditor: Editor get() = throw UnsupportedOperationException("$this has no input editor")
  val editorDocument: Document get() = consoleEditor.document
  val historyViewer: Editor get() = throw UnsupportedOperationException("$this has no history viewer")
  override fun dispose() {}
}

/** Runs a console's input: the text goes to the history and the input is cleared, then [execute] runs it. */
abstract class BaseConsoleExecuteActionHandler(preserveMarkup: Boolean) {
  open fun runExecuteAction(consoleView: LanguageConsoleView) {
    val text = consoleView.editorDocument.text
    ConsoleHistoryController.getController(consoleView).addToHistory(text)
    consoleView.editorDocument.setText("")
    execute(text, consoleView)
  }

  protected abstract fun execute(text: String, console: LanguageConsoleView)
}

/** The action that runs a console's input through its handler. */
class ConsoleExecuteAction(private val consoleView: LanguageConsoleView, private val handler: BaseConsoleExecuteActionHandler) : AnAction("Execute") {
  override fun actionPerformed(e: AnActionEvent) = handler.runExecuteAction(consoleView)
}

/** The inputs a console ran; browsing puts the latest one back into the input. */
class ConsoleHistoryController private constructor(private val console: LanguageConsoleView) {
  val entries: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  fun addToHistory(text: String) { if (text.isNotBlank()) entries += text }

  val browseHistory: AnAction = object : AnAction("Browse History") {
    override fun actionPerformed(e: AnActionEvent) { entries.lastOrNull()?.let { console.editorDocument.setText(it) } }
  }

  companion object {
    private val controllers = java.util.WeakHashMap<LanguageConsoleView, ConsoleHistoryController>()

    @JvmStatic
    fun getController(console: LanguageConsoleView): ConsoleHistoryController =
      synchronized(controllers) { controllers.getOrPut(console) { ConsoleHistoryController(console) } }

    @JvmStatic
    fun addToHistory(console: LanguageConsoleView, text: String) = getController(console).addToHistory(text)
  }
}
