/*
 * Tree node for one remote Jupyter server authority that checks whether the server answers before
 * listing its contents. While reachability is UNKNOWN, getChildren starts a background ping and
 * shows a single loading node. When the ping finishes, the state is stored and the path is
 * invalidated so the tree asks again, now getting the normal children or none. update chooses text
 * and icon from the same state, which only moves from UNKNOWN to REACHABLE or UNREACHABLE.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.jupyter.plugin.icons.JupyterPluginIcons
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRestClient
import org.jetbrains.plugins.notebooks.jupyter.connections.http.HttpSession

internal class JupyterRemoteAuthorityNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteCompositeNode(project, remotePath, settings) {

  override val isAuthorityNode: Boolean = true

  /**
   * An unreachable server is drawn as a leaf, so the tree offers nothing to expand under it.
   */
  override fun isAlwaysLeaf(): Boolean = reachabilityState == RemoteJupyterReachabilityStates.UNREACHABLE

  private enum class RemoteJupyterReachabilityStates { REACHABLE, UNREACHABLE, UNKNOWN }

  /**
   * Starts UNKNOWN and is written from the IO coroutine in checkReachability.
   */
  private var reachabilityState: RemoteJupyterReachabilityStates = RemoteJupyterReachabilityStates.UNKNOWN

  fun isReachable(): Boolean = reachabilityState == RemoteJupyterReachabilityStates.REACHABLE

  override fun getChildren(): List<AbstractTreeNode<*>> = when (reachabilityState) {
    RemoteJupyterReachabilityStates.UNKNOWN -> {
      // Every call made while the state is still UNKNOWN launches another check.
      checkReachability()
      listOf(JupyterRemoteLoadingNode(project, remotePath, settings))
    }
    RemoteJupyterReachabilityStates.REACHABLE -> super.getChildren()
    RemoteJupyterReachabilityStates.UNREACHABLE -> EMPTY_LIST
  }

  private fun checkReachability() {
    val disposable = NotebookDisposable.forProject(project)
    // The coroutine runs in the project-scoped notebook disposable, so it is tied to that
    // project's lifetime.
    with(disposable) {
      launch(Dispatchers.IO) {
        val connectionsParams = JupyterConnectionParametersSettings.getInstance(project)
                                  .getConnectionSettingsForAuthority(remotePath.authority)

        // If no connection settings exist for the authority, the !! throws, the assignment is
        // skipped and the state stays UNKNOWN. use closes the HTTP session after the ping whatever
        // its result.
        reachabilityState = HttpSession.create(connectionsParams!!.toConnectionParameters()).use { httpSession ->
          val restClient = JupyterRestClient(httpSession)
          if (restClient.pingAsync()) RemoteJupyterReachabilityStates.REACHABLE else RemoteJupyterReachabilityStates.UNREACHABLE
        }

        // Makes the tree reload this path, so getChildren runs again and sees the new state
        // instead of the loading node.
        JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidatePath(remotePath)
      }
    }
  }

  override fun update(presentation: PresentationData) {
    when (reachabilityState) {
      RemoteJupyterReachabilityStates.UNKNOWN -> setUiForServerWithUnknownReachability(presentation)
      RemoteJupyterReachabilityStates.REACHABLE -> setUiForReachableServer(presentation)
      RemoteJupyterReachabilityStates.UNREACHABLE -> setUiForUnreachableServer(presentation)
    }
  }

  private fun setUiForServerWithUnknownReachability(presentation: PresentationData) {
    presentation.presentableText = value
    presentation.setIcon(JupyterPluginIcons.ToolWindowJupyter)
  }

  private fun setUiForReachableServer(presentation: PresentationData) {
    presentation.presentableText = value
    presentation.setIcon(JupyterPluginIcons.StatusBarJupyter)
  }

  private fun setUiForUnreachableServer(presentation: PresentationData) {
    // Shows the name, a space, then a gray unreachable note as separate styled fragments.
    presentation.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(PresentableNodeDescriptor.ColoredFragment(JupyterRemoteBundle.message("Jupyter.remote.server.is.unreachable"), SimpleTextAttributes.GRAY_ATTRIBUTES))
    presentation.setIcon(JupyterPluginIcons.ToolWindowJupyter)
  }

  private companion object {
    val EMPTY_LIST: List<AbstractTreeNode<*>> = emptyList()
  }
}
