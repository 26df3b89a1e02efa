// Stand-in for the host (Jupyter Python plug-in, runtime environment of a notebook): called members only.
// Kept in 002_com: it hands out the project's JupyterVarsFrameAccessor.
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XVariablesView
import com.jetbrains.python.debugger.PyStackFrame
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * The variables of the notebooks' kernels: one frame accessor per notebook, the values it last
 * read, and the Variables views that show them.
 */
@Service(Service.Level.PROJECT)
class JupyterRuntimeEnvService(private val project: Project) {
  private val accessors = ConcurrentHashMap<VirtualFile, JupyterVarsFrameAccessor>()
  private val values = ConcurrentHashMap<VirtualFile, XValueChildrenList>()

  /** The accessor of a notebook's kernel; null for a file that is no notebook. */
  fun getFrameAccessor(file: VirtualFile): JupyterVarsFrameAccessor? {
    val notebook = BackedNotebookVirtualFile.find(file)?.virtualFile ?: return null
    return accessors.computeIfAbsent(notebook) { RecordingAccessor(it) }
  }

  /** A view of [stackFrame]'s variables, filled at once. */
  fun createVariablesView(file: VirtualFile, stackFrame: PyStackFrame): XVariablesView = XVariablesView(stackFrame).also { it.rebuild() }

  /** The values last read from the notebook's kernel, if any were. */
  fun getXValueChildrenList(file: VirtualFile): XValueChildrenList? = BackedNotebookVirtualFile.find(file)?.let { values[it.virtualFile] }

  /** Reads the kernel's values again into [view]. */
  fun updateVariablesView(file: VirtualFile, view: XVariablesView) = view.rebuild()

  /** Reads the kernel's values again. */
  fun refreshEnv(file: VirtualFile) {
    getFrameAccessor(file)?.loadFrame(null)
  }

  /** Keeps what each read returns as the notebook's values. */
  private inner class RecordingAccessor(private val notebook: VirtualFile) : JupyterVarsFrameAccessor(project, notebook) {
    override fun loadFrame(frame: XStackFrame?): XValueChildrenList? = super.loadFrame(frame)?.also { values[notebook] = it }
  }
}
