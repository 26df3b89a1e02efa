// Stand-in for the host (Jupyter plug-in, notebook debugger): called members only.
package org.jetbrains.plugins.notebooks.jupyter.debugger.common

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonSdkUtil
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The notification group of the debugger that debugs a cell's language; null when it has none. */
interface JupyterDebugNotificationGroupProvider {
  fun getNotificationGroup(cell: JupyterPsiCell): NotificationGroup?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterDebugNotificationGroupProvider> =
      ExtensionPointName("com.intellij.jupyter.debugNotificationGroupProvider")
  }
}

/** Takes the text a debugged cell prints. */
fun interface OutputConsumer {
  fun consume(text: String)
}

/** Starts a debug session that runs one cell. */
interface NotebookDebugRunner {
  /** Where the session's cell output goes; null when it is not shown. */
  val connectionNotifier: OutputConsumer?

  fun createDebugSession(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer,
                         connectionNotifier: OutputConsumer?, onFinish: () -> Unit)
}

/**
 * Gives the debug runner for the notebooks it suits (extension point
 * `com.intellij.jupyter.debugRunnerProvider`). The notebook is passed as its file.
 */
interface JupyterDebugRunnerProvider {
  fun isSuitable(sdk: Sdk?, virtualFile: VirtualFile): Boolean
  fun getDebugRunner(project: Project, virtualFile: VirtualFile): NotebookDebugRunner

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterDebugRunnerProvider> = ExtensionPointName("com.intellij.jupyter.debugRunnerProvider")

    /** The runner of the first provider that suits the file and its module's interpreter. */
    @JvmStatic
    fun getSuitableDebugRunner(project: Project, virtualFile: VirtualFile): NotebookDebugRunner {
      val sdk = PythonSdkUtil.findPythonSdk(ModuleUtilCore.findModuleForFile(virtualFile, project))
      val provider = EP_NAME.extensionList.firstOrNull { it.isSuitable(sdk, virtualFile) }
                     ?: throw IllegalStateException("No debugger for ${virtualFile.name}")
      return provider.getDebugRunner(project, virtualFile)
    }
  }
}

/** The notebook a debug session runs in. */
data class JupyterSessionPath(val path: String) {
  constructor(file: VirtualFile) : this(file.path)
}

/** The notebooks of a project that are being debugged, and the executor that runs the debugged cells' steps. */
class JupyterDebugSessionManager private constructor() {
  private val debugged = ConcurrentHashMap.newKeySet<JupyterSessionPath>()
  val executorService: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Jupyter debugger").apply { isDaemon = true } }

  fun debugInSessionStarted(path: JupyterSessionPath) { debugged += path }
  fun debugInSessionFinished(path: JupyterSessionPath) { debugged -= path }
  fun isUnderDebug(path: JupyterSessionPath): Boolean = path in debugged

  companion object {
    private val KEY = Key.create<JupyterDebugSessionManager>("org.JupyterDebugSessionManager")

    @JvmStatic
    fun getInstance(project: Project): JupyterDebugSessionManager = synchronized(project) {
      project.getUserData(KEY) ?: JupyterDebugSessionManager().also { project.putUserData(KEY, it) }
    }
  }
}
