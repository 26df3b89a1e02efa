// Stand-in for the host (IDE platform, consoles): called members only.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView

/** A console of a language: an input editor under a history viewer of what ran. */
interface LanguageConsoleView : ConsoleView

/** The inputs a console ran. */
class ConsoleHistoryController private constructor() {
  val entries: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  fun addToHistory(text: String) { if (text.isNotBlank()) entries += text }

  companion object {
    private val controllers = java.util.WeakHashMap<LanguageConsoleView, ConsoleHistoryController>()

    @JvmStatic
    fun getController(console: LanguageConsoleView): ConsoleHistoryController =
      synchronized(controllers) { controllers.getOrPut(console) { ConsoleHistoryController() } }

    @JvmStatic
    fun addToHistory(console: LanguageConsoleView, text: String) = getController(console).addToHistory(text)
  }
}
