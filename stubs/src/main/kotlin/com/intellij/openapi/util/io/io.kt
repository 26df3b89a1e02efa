// Stand-in for the host (IDE platform, file utilities): called members only.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic
  fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
}

object FileUtilRt {
  /** The part of [fileName] after its last dot, or "". */
  @JvmStatic
  fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")
}
