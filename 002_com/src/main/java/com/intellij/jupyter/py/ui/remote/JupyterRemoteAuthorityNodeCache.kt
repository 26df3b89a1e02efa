/*
 * Project-level service that keeps one authority node per authority name. Repeated lookups return
 * the same node, so its reachability result is reused.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.ViewSettings
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
private class JupyterRemoteAuthorityNodeCache(val project: Project) {
  private val cache = mutableMapOf<String, JupyterRemoteAuthorityNode>()

  /**
   * settings is used only when the node is first created; later calls with other settings get the
   * existing node.
   */
  fun getOrCreateAuthorityNode(authorityName: String, settings: ViewSettings?): JupyterRemoteAuthorityNode =
    cache.computeIfAbsent(authorityName) {
      JupyterRemoteAuthorityNode(project, JupyterRemotePath.get(authorityName), settings)
    }

  /**
   * After removal, the next lookup builds a fresh node that checks reachability again.
   */
  fun forgetAuthorityNode(authorityName: String) {
    cache.remove(authorityName)
  }
}
