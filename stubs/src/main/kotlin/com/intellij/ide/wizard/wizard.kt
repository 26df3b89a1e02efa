// Stand-in for the host (IDE platform, wizards): called members only.
package com.intellij.ide.wizard

import javax.swing.JComponent

/** A step of a wizard: its id and neighbours, its component, and what it does when left. */
abstract class AbstractWizardStepEx(val title: String?) {
  enum class CommitType { Prev, Next, Finish }

  abstract fun getStepId(): Any
  abstract fun getNextStepId(): Any?
  abstract fun getPreviousStepId(): Any?
  abstract fun isComplete(): Boolean
  abstract val component: JComponent
  abstract fun doCommit(commitType: CommitType?)
  open fun getPreferredFocusedComponent(): JComponent? = null

  /** Called each time the step is shown. */
  open fun _init() {}
}
