// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.io

object FileUtilRt {
  /** The text after the last '.' of the last path part, or "". */
  @JvmStatic
  fun getExtension(fileName: String): String = fileName.substringAfterLast('/').substringAfterLast('.', "")
}
