/*
 * Loads and renames files on a Jupyter server through the contents API of each path's connection.
 */
package com.intellij.jupyter.py.remote.vfs

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileStrategy
import java.util.Base64

/** Reads and renames remote files through the contents API of the server that an open project has settings for. */
object FileContentsApiJupyterRemoteFileStrategy : JupyterRemoteFileStrategy {
  private val mapper = ObjectMapper()

  override fun rename(path: JupyterRemotePath, newPath: JupyterRemotePath) = api(path).rename(path.jupyterPath, newPath.jupyterPath)

  /**
   * Fails with an error when the path has no connection settings.
   */
  private fun api(path: JupyterRemotePath) = path.fileContentsApi ?: error("No connection settings for ${path.authority}")

  override fun load(path: JupyterRemotePath): ByteArray? {
    // An authority path yields null without a server call.
    if (path.isAuthority) return null
    val api = api(path)
    val node = mapper.readTree(api.read(path.jupyterPath, true).json)
    val content = node.get("content")
    // Text becomes UTF-8 bytes, base64 is MIME-decoded, which tolerates line breaks, and json is
    // written back pretty-printed; directories and other formats give null.
    return when (node.path("format").asText()) {
      "text" -> content.asText().toByteArray(Charsets.UTF_8)
      "base64" -> Base64.getMimeDecoder().decode(content.asText())
      "json" -> if (node.path("type").asText() == "directory") null else mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(content)
      else -> null
    }
  }
}
