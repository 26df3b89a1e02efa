// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.ui

/** What a run or debug tab shows. */
interface ExecutionConsole

/** A console that shows a process's output. */
interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType) {}
}

/** How a console shows a piece of text. */
class ConsoleViewContentType private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val USER_INPUT = ConsoleViewContentType("USER_INPUT")
  }
}
