// Stand-in for the host (IDE platform, run targets): called members only.
package com.intellij.execution.target

import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

/** The settings of a language (an interpreter) on a target. */
open class LanguageRuntimeConfiguration(val typeId: String)

/** A kind of configuration that a plug-in contributes. */
abstract class ContributedTypeBase<C>(val id: String)

abstract class LanguageRuntimeType<C : LanguageRuntimeConfiguration>(id: String) : ContributedTypeBase<C>(id) {
  companion object {
    @JvmField
    val EXTENSION_NAME: ExtensionPointName<LanguageRuntimeType<*>> = ExtensionPointName.create("com.intellij.executionTargetLanguageRuntimeType")
  }
}

/** Configurations of types contributed by plug-ins, in order. */
class ContributedConfigurationsList<C, T : ContributedTypeBase<out C>>(extensionPoint: ExtensionPointName<T>) {
  private val configs = mutableListOf<C>()

  fun addConfig(config: C) { configs += config }
  fun resolvedConfigs(): List<C> = configs.toList()
  fun replaceAllWith(newConfigs: List<C>) {
    configs.clear()
    configs += newConfigs
  }
}

/** A run target: its name, languages and where the project sits on it. */
abstract class TargetEnvironmentConfiguration(val typeId: String) {
  var displayName: String = ""
  var projectRootOnTarget: String = ""
  val runtimes: ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>> =
    ContributedConfigurationsList(LanguageRuntimeType.EXTENSION_NAME)

  /** The name the target gets from its type when the user gave none. */
  fun resetDisplayName() { displayName = typeId }

  /** Processes run on this machine only: another target can't be prepared here. */
  open fun createEnvironmentRequest(project: Project?): TargetEnvironmentRequest =
    throw UnsupportedOperationException("the stand-in runs processes on this machine only, not on $typeId")
}

/** Whether the target outlives one run; the local machine (null) always does. */
val TargetEnvironmentConfiguration?.isPersistent: Boolean get() = true

data class FullPathOnTarget(val path: String) {
  override fun toString(): String = path
}

interface TargetEnvironmentRequest {
  val configuration: TargetEnvironmentConfiguration?
  fun prepareEnvironment(indicator: com.intellij.openapi.progress.ProgressIndicator): TargetEnvironment
}

abstract class TargetEnvironment(val request: TargetEnvironmentRequest) {
  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: com.intellij.openapi.progress.ProgressIndicator): Process
}

/** A command line for a target: the program with its arguments, extra environment and folder. */
class TargetedCommandLine(val command: List<String>, val environmentVariables: Map<String, String> = emptyMap(),
                          val workingDirectory: String? = null) {
  fun getCommandPresentation(environment: TargetEnvironment): String = command.joinToString(" ")
}

/** Starts processes on this machine. */
class LocalTargetEnvironment(request: TargetEnvironmentRequest) : TargetEnvironment(request) {
  override fun createProcess(commandLine: TargetedCommandLine, indicator: com.intellij.openapi.progress.ProgressIndicator): Process =
    ProcessBuilder(commandLine.command).apply {
      environment().putAll(commandLine.environmentVariables)
      commandLine.workingDirectory?.let { directory(java.io.File(it)) }
    }.start()
}

/** Lists the target's languages for editing; edits are applied by [applyAll]. */
class TargetEnvironmentLanguagesPanel(val project: Project, val target: TargetEnvironmentConfiguration,
                                      val languagesList: ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>>,
                                      private val onChange: () -> Unit) {
  private val list = JList(languagesList.resolvedConfigs().map { it.typeId }.toTypedArray())
  val component: JComponent = JPanel().also { it.add(list) }
  val preferredFocusedComponent: JComponent get() = list

  fun applyAll() {}
  fun disposeUIResources() {}
}

/** A step of the new-target wizard: its component is the step's main panel under its description. */
abstract class TargetEnvironmentWizardStep(title: String?) : AbstractWizardStepEx(title) {
  var stepDescription: String = ""
  override val component: JComponent by lazy { createMainPanel() }

  protected abstract fun createMainPanel(): JComponent
}

object TargetEnvironmentWizardStepKt {
  @JvmStatic
  fun formatStepLabel(step: Int, totalSteps: Int, title: String): String = "$step/$totalSteps. $title"
}
