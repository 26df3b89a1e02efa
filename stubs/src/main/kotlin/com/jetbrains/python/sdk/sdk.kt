// Stand-in for the host (Python plug-in): called members only. The project's interpreter is the
// `host.python.sdk` system property (a python executable); modules use the project's.
package com.jetbrains.python.sdk

import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId
import java.io.File
import java.util.concurrent.TimeUnit

class PythonSdkType private constructor() : SdkTypeId {
  override val name: String get() = "Python SDK"

  companion object {
    @JvmStatic
    fun getInstance(): PythonSdkType = instance
    private val instance = PythonSdkType()
  }
}

val Project.pythonSdk: Sdk?
  get() = System.getProperty("host.python.sdk")?.takeIf { File(it).canExecute() }?.let { Sdk("Python ($it)", it, PythonSdkType.getInstance()) }

object PythonSdkUtil {
  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? = module?.project?.pythonSdk
}

object PySdkUtil {
  /** Runs [command] in the folder [homePath]; gives up after [timeout] milliseconds. */
  @JvmStatic
  fun getProcessOutput(homePath: String?, command: Array<String?>, timeout: Int): ProcessOutput {
    val process = ProcessBuilder(command.filterNotNull()).directory(homePath?.let { File(it) }).start()
    val stdout = StringBuilder()
    val stderr = StringBuilder()
    val readers = listOf(Thread { stdout.append(process.inputStream.bufferedReader().readText()) },
                         Thread { stderr.append(process.errorStream.bufferedReader().readText()) })
    readers.forEach { it.start() }
    val finished = process.waitFor(timeout.toLong(), TimeUnit.MILLISECONDS)
    if (!finished) process.destroyForcibly()
    readers.forEach { it.join(1000) }
    return ProcessOutput(stdout.toString(), stderr.toString(), if (finished) process.exitValue() else -1, !finished)
  }
}
