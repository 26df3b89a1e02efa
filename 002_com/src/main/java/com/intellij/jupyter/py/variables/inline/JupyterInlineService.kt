/*
 * Keeps one inline painter for each notebook origin file in a project. A painter is created on
 * first request and registered under the variables tool window manager for disposal. updateEditor
 * passes an editor only to a painter that already exists, so getInlineCallback or install must run
 * first.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class JupyterInlineService(
  private val project: Project
) : Disposable {
  private var painters = ConcurrentHashMap<VirtualFile, JupyterInlinePainter>()

  fun getInlineCallback(notebookFile: VirtualFile): JupyterInlineCallback? {
    val originalFile = getOriginFile(notebookFile)
    if (project.isDisposed) return null
    // Keyed by origin file, so notebook files that share an origin share one painter; concurrent
    // callers get the same instance.
    return painters.computeIfAbsent(originalFile) {
      val inlineInfo = JupyterInlinePainter(project, notebookFile)
      Disposer.register(getDisposableTarget(project), inlineInfo)
      inlineInfo
    }
  }

  fun updateEditor(notebookFile: VirtualFile, editor: Editor) {
    // Does nothing if no painter has been created for this file.
    val inlineInfo = painters[getOriginFile(notebookFile)]
    inlineInfo?.updateEditor(editor)
  }

  override fun dispose() {
    // Only swaps in an empty map; painters are disposed through the parent they were registered
    // under.
    painters = ConcurrentHashMap<VirtualFile, JupyterInlinePainter>()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterInlineService = project.service()

    /**
     * Makes sure a painter exists for the notebook; an editor with no project is ignored.
     */
    fun install(editor: Editor, notebookFile: VirtualFile) {
      val project = editor.project ?: return
      val service = project.service<JupyterInlineService>()
      service.getInlineCallback(notebookFile)
    }
  }
}
