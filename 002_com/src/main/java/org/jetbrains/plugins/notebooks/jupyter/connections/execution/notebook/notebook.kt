// Stand-in for the host (notebooks plug-in, notebook runtimes): called members only. Kept in 002_com:
// a runtime is looked up by the project's BackedNotebookVirtualFile and a managed one holds the
// project's JupyterServerExecution.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import java.util.concurrent.ConcurrentHashMap

/** Where a notebook runs: nowhere yet, on a server reached by URL, or on a server the IDE manages. */
sealed interface JupyterNotebookRuntimeSettings {
  fun <T> accept(visitor: Visitor<T>): T

  interface Visitor<T> {
    fun visit(settings: JupyterNotebookOfflineSettings): T
    fun visit(settings: JupyterNotebookSessionSettings): T
    fun visit(settings: ManagedJupyterServerNotebookSessionSettings): T
  }
}

object JupyterNotebookOfflineSettings : JupyterNotebookRuntimeSettings {
  override fun <T> accept(visitor: JupyterNotebookRuntimeSettings.Visitor<T>): T = visitor.visit(this)
}

class JupyterNotebookSessionSettings(val serverUrl: String) : JupyterNotebookRuntimeSettings {
  override fun <T> accept(visitor: JupyterNotebookRuntimeSettings.Visitor<T>): T = visitor.visit(this)
}

class ManagedJupyterServerNotebookSessionSettings(val jupyterServerExecution: JupyterServerExecution) : JupyterNotebookRuntimeSettings {
  override fun <T> accept(visitor: JupyterNotebookRuntimeSettings.Visitor<T>): T = visitor.visit(this)
}

/** The kernel sessions of a project's notebooks, and the runtime each notebook was connected to. */
class JupyterRuntimeService private constructor(private val project: Project) {
  private val runtimes = ConcurrentHashMap<VirtualFile, JupyterNotebookRuntimeSettings>()

  fun getSession(file: VirtualFile) =
    com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService.getInstance(project).getSession(file)

  fun getRuntime(file: BackedNotebookVirtualFile): JupyterNotebookRuntimeSettings? = runtimes[file.virtualFile]

  /** Connects the notebook [file] to [settings] (what the host does when a notebook picks its server). */
  fun setRuntime(file: BackedNotebookVirtualFile, settings: JupyterNotebookRuntimeSettings) { runtimes[file.virtualFile] = settings }

  companion object {
    private val KEY = Key.create<JupyterRuntimeService>("org.JupyterRuntimeService")

    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = synchronized(project) {
      project.getUserData(KEY) ?: JupyterRuntimeService(project).also { project.putUserData(KEY, it) }
    }
  }
}
