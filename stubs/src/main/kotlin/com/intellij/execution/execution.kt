// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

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

class RunnerAndConfigurationSettings(private val configuration: RunConfiguration) {
  fun getConfiguration(): RunConfiguration = configuration
  val name: String get() = configuration.name
}

/** The project's run configurations; the last one added is selected. */
class RunManager private constructor() {
  val allSettings: MutableList<RunnerAndConfigurationSettings> = java.util.concurrent.CopyOnWriteArrayList()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    allSettings += settings
    selectedConfiguration = settings
  }

  companion object {
    private val KEY = Key.create<RunManager>("RunManager")
    @JvmStatic
    fun getInstance(project: Project): RunManager = synchronized(project) {
      project.getUserData(KEY) ?: RunManager().also { project.putUserData(KEY, it) }
    }
  }
}
