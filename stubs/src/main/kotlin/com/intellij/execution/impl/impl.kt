// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** The plain console, in the state that a process attached to it puts it in. */
open class ConsoleViewImpl(val project: Project, val viewer: Boolean) : ConsoleView {
  constructor(project: Project, searchScope: com.intellij.psi.search.GlobalSearchScope, viewer: Boolean, usePredefinedMessageFilter: Boolean) :
    this(project, viewer)

  var state: ConsoleState = object : ConsoleState.NotStartedStated() {}
  var helpId: String? = null
  /** What the console shows. */
  val component: javax.swing.text.JTextComponent by lazy { javax.swing.JTextArea().apply { isEditable = false } }
  val preferredFocusableComponent: javax.swing.JComponent get() = component

  /** Shows what [processHandler]'s process prints. */
  fun attachToProcess(processHandler: ProcessHandler) {
    state = state.attachTo(this, processHandler)
    processHandler.addProcessListener(object : com.intellij.execution.process.ProcessListener {
      override fun onTextAvailable(event: com.intellij.execution.process.ProcessEvent, outputType: com.intellij.openapi.util.Key<*>) {
        event.text?.let { text -> javax.swing.SwingUtilities.invokeLater { (component as javax.swing.JTextArea).append(text) } }
      }
    })
  }
}

/** What a console does when a process is attached to it. */
abstract class ConsoleState {
  abstract fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState

  /** No process attached yet. */
  abstract class NotStartedStated : ConsoleState() {
    override fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
  }
}

/** A filter result item that shows an inlay in the output instead of a link. */
interface InlayProvider {
  fun createInlayRenderer(editor: com.intellij.openapi.editor.Editor): com.intellij.openapi.editor.EditorCustomElementRenderer
}
