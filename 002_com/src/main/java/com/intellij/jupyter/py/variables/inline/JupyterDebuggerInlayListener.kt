/*
 * Project service that forwards mouse clicks on inlays to JupyterInlineDebugRenderer.onClick.
 * startListening registers one listener on the application-wide editor event multicaster and
 * passes this service as the listener's disposable parent, so the listener goes away when the
 * service is disposed.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

/** Hands the clicks on the project's inline values of the current line to their renderers. */
@Service(Service.Level.PROJECT)
class JupyterDebuggerInlayListener(private val project: Project) : Disposable {
  private val listening = AtomicBoolean()

  /** Starts once per project, until the project closes. */
  fun startListening() {
    // compareAndSet lets only the first call register; any later or concurrent call returns at
    // once, so clicks are never handled twice.
    if (!listening.compareAndSet(false, true)) return
    EditorFactory.getInstance().eventMulticaster.addEditorMouseListener(object : EditorMouseListener {
      override fun mouseClicked(event: EditorMouseEvent) {
        // The multicaster reports clicks in every open editor, so those in another project's
        // editors are ignored.
        if (event.editor.project != project) return
        // Clicks outside an inlay are dropped, and inlays whose renderer is of another type are
        // left alone.
        val inlay = event.inlay ?: return
        (inlay.renderer as? JupyterInlineDebugRenderer)?.onClick(inlay, event)
      }
    }, this)
  }

  /**
   * Nothing to release here; disposal matters only as the parent that removes the mouse listener.
   */
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): JupyterDebuggerInlayListener = project.service()
  }
}
