// Stand-in for the host (Jupyter plug-in, contents API): called members only. Reads the server's
// "/api/contents" and keeps what it read.
package org.jetbrains.plugins.notebooks.jupyter.connections.filecontentsapi

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRestClient

/** A file or folder on the server, as its contents API describes it (JSON). */
class FileNode(val path: String, val json: String) {
  val type: String? get() = Regex("\"type\":\\s*\"([^\"]*)\"").findAll(json).lastOrNull()?.groupValues?.get(1)
}

class CachingFileContentsApi(val client: JupyterRestClient) {
  private val cache = ConcurrentHashMap<String, FileNode>()

  fun read(path: String, withContent: Boolean): FileNode {
    return FileNode(path, client.get("contents/" + path.trim('/'), "content=${if (withContent) 1 else 0}")).also { cache[path] = it }
  }

  /** Renames (moves) [path] to [newPath] on the server. */
  fun rename(path: String, newPath: String) {
    client.patch("contents/" + path.trim('/'), "{\"path\": \"${newPath.trim('/').replace("\"", "\\\"")}\"}")
    cache.remove(path)
  }
}

/** The node at [path]: asks the server. */
fun getFileNode(api: CachingFileContentsApi, path: String, withContent: Boolean): FileNode = api.read(path, withContent)
