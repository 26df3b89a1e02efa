/*
 * Builds the children of a remote folder in the project view. It reads the folder's listing from
 * the server through the path's contents API and turns each entry into either a folder node or a
 * file node, both with the same project and view settings.
 */
package com.intellij.jupyter.py.ui.remote

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.py.remote.vfs.fileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

/** A folder of a remote server: its children are listed by the server's contents API, folders first. */
open class JupyterRemoteCompositeNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteNode(project, remotePath, settings) {

  /**
   * Subclasses may override this; a plain folder node reports false.
   */
  open val isAuthorityNode: Boolean = false

  override fun getChildren(): List<AbstractTreeNode<*>> {
    // A path with no contents API gives an empty child list instead of an error.
    val api = remotePath.fileContentsApi ?: return emptyList()
    // read(path, true) returns the folder model as JSON; its "content" array holds the entries,
    // and a missing field yields an empty node, so no children.
    val entries = ObjectMapper().readTree(api.read(remotePath.jupyterPath, true).json).path("content")
    // The first sort key is false for directories, so they come first, and names break ties:
    // [b.py, data, a.ipynb] with data a directory becomes [data, a.ipynb, b.py].
    return entries.sortedWith(compareBy({ it.path("type").asText() != "directory" }, { it.path("name").asText() })).map { entry ->
      val child = remotePath.resolve(entry.path("name").asText())
      if (entry.path("type").asText() == "directory") JupyterRemoteCompositeNode(project, child, settings)
      else JupyterRemoteFileNode(project, child, settings)
    }
  }
}
