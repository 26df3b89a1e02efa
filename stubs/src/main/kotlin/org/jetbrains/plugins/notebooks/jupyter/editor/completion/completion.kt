// Stand-in for the host (Jupyter plug-in, kernel runtime): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

/** Told when the variables of a notebook's kernel session changed (project topic). */
interface JupyterRuntimeProcessListener {
  fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterRuntimeProcessListener> = Topic(JupyterRuntimeProcessListener::class.java)
  }
}
