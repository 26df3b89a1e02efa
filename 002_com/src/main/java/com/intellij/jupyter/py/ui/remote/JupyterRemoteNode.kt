package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

/** A file or folder of a remote Jupyter server in the project view; its value is its name (the authority for a server's root). */
abstract class JupyterRemoteNode(
  project: Project,
  val remotePath: JupyterRemotePath,
  val settings: ViewSettings?,
) : AbstractTreeNode<String>(project, remotePath.name ?: remotePath.authority), Navigatable {
  override fun update(presentation: PresentationData) {
    presentation.presentableText = value
  }

  override fun navigate(requestFocus: Boolean) {}
  override fun canNavigate(): Boolean = false
  override fun canNavigateToSource(): Boolean = false
}

/** A remote file: a leaf. */
internal class JupyterRemoteFileNode(project: Project, remotePath: JupyterRemotePath, settings: ViewSettings?) :
  JupyterRemoteNode(project, remotePath, settings) {
  override fun getChildren(): List<AbstractTreeNode<*>> = emptyList()
  override fun isAlwaysLeaf(): Boolean = true
}

/** Shown under a server's root while the server is being checked. */
internal class JupyterRemoteLoadingNode(project: Project, remotePath: JupyterRemotePath, settings: ViewSettings?) :
  JupyterRemoteNode(project, remotePath, settings) {
  override fun getChildren(): List<AbstractTreeNode<*>> = emptyList()
  override fun isAlwaysLeaf(): Boolean = true
  override fun update(presentation: PresentationData) {
    presentation.presentableText = com.intellij.jupyter.py.JupyterRemoteBundle.message("Jupyter.remote.loading")
  }
}
