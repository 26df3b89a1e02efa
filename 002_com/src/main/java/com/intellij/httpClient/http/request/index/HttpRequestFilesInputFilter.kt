/*
 * Keeps HTTP request files in the index unless they sit directly inside the collection folder, by
 * combining the base file-type check with a parent-directory test.
 */
package com.intellij.httpClient.http.request.index

import com.intellij.httpClient.http.request.HttpRequestCollectionProvider
import com.intellij.httpClient.http.request.HttpRequestFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter

class HttpRequestFilesInputFilter : DefaultFileTypeSpecificInputFilter(HttpRequestFileType) {
  override fun acceptInput(file: VirtualFile): Boolean {
    return super.acceptInput(file) && !isCollectionFile(file)
  }

  // Files placed directly in the collection folder are excluded from indexing
  private fun isCollectionFile(file: VirtualFile): Boolean {
    // A file without a parent yields false, so it stays indexable; files in subfolders of the
    // collection folder also pass.
    return file.parent?.let { parentDirectory ->
      parentDirectory == HttpRequestCollectionProvider.getCollectionFolder()
    } ?: false
  }
}
