// Stand-in for the host (notebooks core plug-in): called members only.
package com.intellij.notebooks.core.jupyter

/** A file on a remote Jupyter server: the server's authority and the path under its root. */
data class JupyterRemotePath(val authority: String, val path: String) {
  /** The last part of the path; null for the root. */
  val name: String? get() = path.trimEnd('/').substringAfterLast('/').ifEmpty { null }

  /** The server's root. */
  val isAuthority: Boolean get() = path.trim('/').isEmpty()

  /** The path as the server's contents API names it. */
  val jupyterPath: String get() = path.trim('/')

  val parent: JupyterRemotePath? get() = if (isAuthority) null else JupyterRemotePath(authority, jupyterPath.substringBeforeLast('/', ""))

  fun resolve(name: String): JupyterRemotePath = JupyterRemotePath(authority, if (isAuthority) name else "$jupyterPath/$name")

  companion object {
    /** `authority[/path]`. */
    @JvmStatic
    fun get(path: String): JupyterRemotePath = JupyterRemotePath(path.substringBefore('/'), path.substringAfter('/', ""))
  }
}
