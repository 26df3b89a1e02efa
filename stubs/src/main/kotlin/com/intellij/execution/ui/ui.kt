// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.ui

/** What a run or debug tab shows. */
interface ExecutionConsole

/** The tabs and toolbar of a run-like tool window tab. */
class RunnerLayoutUi private constructor() {
  val component: javax.swing.JComponent = javax.swing.JPanel()
  val options: Options = Options()

  fun createContent(contentId: String, component: javax.swing.JComponent, displayName: String, icon: javax.swing.Icon?,
                    toFocus: javax.swing.JComponent?): com.intellij.ui.content.Content =
    com.intellij.ui.content.Content(component, displayName, false)

  fun addContent(content: com.intellij.ui.content.Content) { component.add(content.getComponent()) }

  class Options {
    fun setLeftToolbar(group: com.intellij.openapi.actionSystem.ActionGroup, place: String): Options = this
  }

  class Factory private constructor() {
    fun create(runnerId: String, runnerTitle: String, sessionName: String, parent: com.intellij.openapi.Disposable): RunnerLayoutUi = RunnerLayoutUi()

    companion object {
      @JvmStatic
      fun getInstance(project: com.intellij.openapi.project.Project): Factory = Factory()
    }
  }
}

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
