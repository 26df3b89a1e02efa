/*
 * Final step of a Docker target wizard: it puts a project-root row on top and, each time the step
 * is entered, rebuilds a language-runtime panel below it. The panel is built from the introspected
 * runtime plus the subject's other runtimes. On Finish the panel's edits are written into the
 * subject's runtimes and the display name may be reset. Every commit disposes the panel, so _init
 * must run again before it is shown, and createMainPanel must run before _init because mainPanel
 * is lateinit.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.remote.run.target.configuration.ProjectPathOnRootRow
import com.intellij.execution.target.ContributedConfigurationsList
import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentLanguagesPanel
import com.intellij.execution.target.TargetEnvironmentWizardStepKt
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.ui.layout.panel
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JComponent

import kotlin.jvm.JvmStatic

class DockerConfigureLanguageStep(model: DockerTargetWizardModel) : DockerTargetStepBase(model) {
  private lateinit var mainPanel: BorderLayoutPanel

  private var languagesPanel: TargetEnvironmentLanguagesPanel? = null

  override fun getStepId(): Any = ID
  override fun getPreviousStepId(): Any {
    // Going back returns to whichever image step was used, as chosen by buildNotPull.
    return if (model.subject.values.buildNotPull) DockerTargetBuildImageStep.ID else DockerTargetPullImageStep.ID
  }

  /**
   * A null next id marks this as the last step of the wizard.
   */
  override fun getNextStepId(): Any? = null
  override fun isComplete(): Boolean = true

  override fun createMainPanel(): JComponent {
    mainPanel = BorderLayoutPanel()
    mainPanel.addToTop(
      panel {
        ProjectPathOnRootRow(model.subject::projectRootOnTarget).addProjectRootOnTargetRow(this)
      }
    )
    return mainPanel
  }

  override fun _init() {
    stepDescription = TargetEnvironmentWizardStepKt.formatStepLabel(3, 3, DockerBundle.message("DockerConfigureLanguageStep.title.label"))

    // _init can run again after a return to this step, so any old panel is dropped first rather
    // than stacked in the center.
    removeLanguagesPanel()
    // Precondition: an earlier step must have set languageConfigForIntrospection, otherwise this
    // throws.
    val languageRuntimeConfiguration = model.languageConfigForIntrospection!!
    val languagesForEditing = createMergedLanguagesList(model.subject, languageRuntimeConfiguration)
    val languagesPanel = TargetEnvironmentLanguagesPanel(
      model.project,
      model.subject, languagesForEditing) {
      // Called back by the panel when its contents change, so the step re-lays itself out.
      forceMainPanelLayout()
    }
    mainPanel.addToCenter(languagesPanel.component)
    forceMainPanelLayout()
    this.languagesPanel = languagesPanel
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return languagesPanel?.preferredFocusedComponent
  }

  override fun doCommit(commitType: CommitType?) {
    val result = model.subject
    if (commitType == CommitType.Finish) {
      // Relies on _init having created the panel before Finish.
      val panel = languagesPanel!!
      panel.applyAll()
      model.subject.runtimes.replaceAllWith(panel.languagesList.resolvedConfigs())
      // The name is reset when it is empty or when the model asks for it.
      if (result.displayName.isEmpty() || model.needsResetDisplayName) {
        result.resetDisplayName()
      }
    }
    // Runs for every commit type, so moving back also discards the panel and its unapplied edits.
    removeLanguagesPanel()
  }

  private fun removeLanguagesPanel() {
    languagesPanel?.let { panel ->
      mainPanel.remove(panel.component)
      panel.disposeUIResources()
      languagesPanel = null
    }
  }

  private fun forceMainPanelLayout() {
    component.revalidate()
    component.repaint()
  }

  companion object {
    @JvmStatic
    val ID: Any = DockerConfigureLanguageStep::class

    // The introspected configuration replaces the first of the subject's runtimes; the others are kept.
    private fun createMergedLanguagesList(
      subject: TargetEnvironmentConfiguration,
      introspected: LanguageRuntimeConfiguration
    ): ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>> {
      val result = ContributedConfigurationsList(LanguageRuntimeType.EXTENSION_NAME)
      result.addConfig(introspected)
      // For example, runtimes [A, B] with introspected X give [X, B], and no runtimes give [X].
      for (config in subject.runtimes.resolvedConfigs().drop(1)) {
        result.addConfig(config)
      }
      return result
    }
  }
}
