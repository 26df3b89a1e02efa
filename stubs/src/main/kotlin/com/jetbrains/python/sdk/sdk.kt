// Stand-in for the host (Python plug-in): called members only. The project's interpreter is the
// `host.python.sdk` system property (a python executable); modules use the project's unless they
// have their own.
package com.jetbrains.python.sdk

import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId
import java.io.File
import java.util.concurrent.TimeUnit

class PythonSdkType private constructor() : com.intellij.openapi.projectRoots.SdkType("Python SDK") {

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
  fun findPythonSdk(module: Module?): Sdk? =
    module?.let { com.intellij.openapi.roots.ModuleRootManager.getInstance(it).sdk }?.takeIf { it.sdkType is PythonSdkType }

  /** The interpreter of the element's project. */
  @JvmStatic
  fun findPythonSdk(element: com.intellij.psi.PsiElement?): Sdk? = element?.project?.pythonSdk

  /** The known interpreters: those of the open projects. */
  @JvmStatic
  fun getAllSdks(): List<Sdk> = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.mapNotNull { it.pythonSdk }.distinctBy { it.homePath }

  /** Every interpreter here runs on this machine. */
  @JvmStatic
  fun isRemote(sdk: Sdk?): Boolean = false

  @JvmStatic
  fun findSdkByPath(sdks: List<Sdk>, path: String?): Sdk? = path?.let { sdks.firstOrNull { sdk -> sdk.homePath == it } }

  @JvmStatic
  fun findSdkByPath(path: String?): Sdk? = findSdkByPath(getAllSdks(), path)

  /** The known interpreters: those of the open projects, by name. */
  @JvmStatic
  fun findSdkByKey(key: String): Sdk? =
    com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { it.pythonSdk?.takeIf { sdk -> sdk.name == key } }}

object PySdkUtil {
  /** The interpreter's language level, asked from the interpreter itself. */
  @JvmStatic
  fun getLanguageLevelForSdk(sdk: Sdk): com.jetbrains.python.psi.LanguageLevel {
    val output = getProcessOutput(null, arrayOf(sdk.homePath, "-c", "import sys; print('%d.%d' % sys.version_info[:2])"), 10000)
    return com.jetbrains.python.psi.LanguageLevel.fromPythonVersion(output.stdout.trim())
  }

  /** Runs [command] in the folder [homePath]; gives up after [timeout] milliseconds, or waits for its end when [timeout] is negative. */
  @JvmStatic
  fun getProcessOutput(homePath: String?, command: Array<String?>, timeout: Int): ProcessOutput {
    val process = ProcessBuilder(command.filterNotNull()).directory(homePath?.let { File(it) }).start()
    val stdout = StringBuilder()
    val stderr = StringBuilder()
    val readers = listOf(Thread { stdout.append(process.inputStream.bufferedReader().readText()) },
                         Thread { stderr.append(process.errorStream.bufferedReader().readText()) })
    readers.forEach { it.start() }
    val finished = if (timeout < 0) process.waitFor().let { true } else process.waitFor(timeout.toLong(), TimeUnit.MILLISECONDS)
    if (!finished) process.destroyForcibly()
    readers.forEach { it.join(1000) }
    return ProcessOutput(stdout.toString(), stderr.toString(), if (finished) process.exitValue() else -1, !finished)
  }
}

/** A module runs with the project's interpreter. */
val com.intellij.openapi.module.Module.pythonSdk: Sdk? get() = project.pythonSdk

/** The interpreter file exists and can be run. */
val Sdk.sdkSeemsValid: Boolean get() = homePath?.let { File(it).canExecute() } == true

/** Where the interpreter runs: null is this machine. */
val Sdk?.targetEnvConfiguration: com.intellij.execution.target.TargetEnvironmentConfiguration? get() = null

/** The module's folder: its first content root, else the project's. */
fun getBasePath(module: Module?): String? = module?.let { it.contentRoots.firstOrNull() ?: it.project.basePath }

fun getBaseDir(module: Module?): com.intellij.openapi.vfs.VirtualFile? =
  getBasePath(module)?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) }


/** Shows interpreters in lists: the name, or [defaultLabel] for [defaultSdk]. */
class PySdkListCellRenderer(private val defaultLabel: String? = null, private val defaultSdk: Sdk? = null) :
  javax.swing.ListCellRenderer<Any?> {
  private val label = javax.swing.JLabel()

  override fun getListCellRendererComponent(list: javax.swing.JList<out Any?>?, value: Any?, index: Int, isSelected: Boolean,
                                            cellHasFocus: Boolean): java.awt.Component =
    label.apply { text = if (value == defaultSdk && defaultLabel != null) defaultLabel else (value as? Sdk)?.name ?: "<No interpreter>" }
}
