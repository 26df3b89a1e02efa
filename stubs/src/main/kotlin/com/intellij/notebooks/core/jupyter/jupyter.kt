// Stand-in for the host (notebooks core plug-in): called members only.
package com.intellij.notebooks.core.jupyter

/** A file on a remote Jupyter server: the server's authority and the path under its root. */
data class JupyterRemotePath(val authority: String, val path: String) {
  /** The last part of the path; null for the root. */
  val name: String? get() = path.trimEnd('/').substringAfterLast('/').ifEmpty { null }
}
