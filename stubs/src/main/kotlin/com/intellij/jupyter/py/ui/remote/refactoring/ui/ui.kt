// Stand-in for the host (Jupyter plug-in, remote file rename dialog): called members only.
package com.intellij.jupyter.py.ui.remote.refactoring.ui

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper

/** Asks for a remote file's new name; a name that is blank or holds a slash is refused. */
class JupyterRemoteFileRenameDialog(project: Project, node: AbstractTreeNode<*>, private val onRename: (String) -> Unit) : DialogWrapper(project) {
  init {
    setTitle("Rename ${node.value}")
  }

  override fun takesInput(): Boolean = true

  override fun doOKAction(answer: String): Boolean {
    if (answer.isBlank() || '/' in answer) return false
    onRename(answer)
    return true
  }
}
