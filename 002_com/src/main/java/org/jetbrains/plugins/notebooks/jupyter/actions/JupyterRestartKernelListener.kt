package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.util.messages.Topic
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/** Told when the restart-kernel action runs on a notebook (application topic). */
interface JupyterRestartKernelListener {
  fun inActionPerformed(notebookFile: BackedNotebookVirtualFile)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterRestartKernelListener> = Topic(JupyterRestartKernelListener::class.java)
  }
}
