/*
 * Turns each CSS import into an include record that holds the uri exactly as written. acceptFile
 * limits it to files whose extension is css, and the id "css" names the provider.
 */
package com.intellij.psi.css.include

import com.intellij.lang.Language
import com.intellij.lang.css.CSSLanguage
import com.intellij.lang.css.CssFileType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.include.FileIncludeInfo
import com.intellij.util.Consumer

/** The @import includes of CSS files: each imported path as written. */
class CssFileIncludeProvider : AbstractCssFileIncludeProvider() {
  /**
   * The host file and both extensions are ignored, and the raw uri alone becomes the include, so
   * "a/b.css" stays "a/b.css".
   */
  override fun addImports(result: MutableList<FileIncludeInfo>, hostFile: VirtualFile, hostFileExt: String, uri: String, uriExt: String) {
    result += FileIncludeInfo(uri)
  }

  /**
   * The extension is compared as written, so "STYLE.CSS" is not accepted.
   */
  override fun acceptFile(file: VirtualFile): Boolean = file.extension == "css"

  override fun registerFileTypesUsedForIndexing(fileTypeSink: Consumer<in FileType>) {
    fileTypeSink.consume(CssFileType)
  }

  override fun getLanguage(): Language = CSSLanguage

  override fun getId(): String = "css"
}
