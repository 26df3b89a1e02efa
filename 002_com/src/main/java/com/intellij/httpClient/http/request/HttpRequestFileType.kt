package com.intellij.httpClient.http.request

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** Files of HTTP requests (`.http`, `.rest`). */
object HttpRequestFileType : FileType {
  override val name: String get() = "HTTP"
}

/** Where the collection of sample requests is kept: `http-client/collection` in the config folder. */
object HttpRequestCollectionProvider {
  @JvmStatic
  fun getCollectionFolder(): VirtualFile? =
    LocalFileSystem.getInstance().findFileByNioFile(PathManager.getConfigDir().resolve("http-client").resolve("collection"))
}
