// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import java.util.concurrent.CopyOnWriteArrayList

/** Runs run configurations (Run, Debug, ...). */
open class Executor(val id: String)

/** A place that a test or a stack line points at. */
abstract class Location<E : PsiElement> {
  abstract val psiElement: E
  abstract fun getNavigatable(): Navigatable?
}

open class PsiLocation<E : PsiElement>(override val psiElement: E) : Location<E>() {
  override fun getNavigatable(): Navigatable? = psiElement as? Navigatable
}

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** A run configuration with its run settings; [uniqueID] is its type and name. */
class RunnerAndConfigurationSettings(configuration: com.intellij.execution.configurations.RunConfiguration) {
  @get:JvmName("configurationProperty")
  val configuration: com.intellij.execution.configurations.RunConfiguration = configuration
  fun getConfiguration(): com.intellij.execution.configurations.RunConfiguration = configuration
  val name: String get() = configuration.name
  val uniqueID: String get() = "${configuration.javaClass.simpleName}.${configuration.name}"
}

/** Hears when the project's run configurations are removed or changed (project topic). */
interface RunManagerListener {
  fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {}
  /** [existingId] is the configuration's id before the change. */
  fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {}

  companion object {
    @JvmField
    val TOPIC: com.intellij.util.messages.Topic<RunManagerListener> = com.intellij.util.messages.Topic("run manager", RunManagerListener::class.java)
  }
}

/** A started run: its process and the console that shows it. */
interface ExecutionResult {
  val processHandler: com.intellij.execution.process.ProcessHandler
}


/** The run configurations of a project; the last one added with its settings is selected. */
class RunManager private constructor() {
  val allConfigurationsList: MutableList<RunConfiguration> = CopyOnWriteArrayList()
  val allSettings: MutableList<RunnerAndConfigurationSettings> = CopyOnWriteArrayList()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun addConfiguration(configuration: RunConfiguration) { allConfigurationsList += configuration }

  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    allSettings += settings
    addConfiguration(settings.configuration)
    selectedConfiguration = settings
  }

  companion object {
    private val KEY = Key.create<RunManager>("run manager")

    @JvmStatic
    fun getInstance(project: Project): RunManager =
      synchronized(KEY) { project.getUserData(KEY) ?: RunManager().also { project.putUserData(KEY, it) } }
  }
}
