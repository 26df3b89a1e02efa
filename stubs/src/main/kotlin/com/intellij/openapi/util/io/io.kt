// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.io

object FileUtilRt {
  /** The text after the last '.' of the last path part, or "". */
  @JvmStatic
  fun getExtension(fileName: String): String = fileName.substringAfterLast('/').substringAfterLast('.', "")
}

object FileUtil {
  @JvmStatic
  fun toSystemDependentName(path: String): String = path.replace('/', java.io.File.separatorChar)

  /** Whether [file] is inside [ancestor] (or is it, unless [strict]). */
  @JvmStatic
  fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val a = ancestor.trimEnd('/')
    return (!strict && file == a) || file.startsWith("$a/")
  }
}

object OSAgnosticPathUtil {
  @JvmStatic
  fun isAbsolute(path: String): Boolean = path.startsWith("/") || path.startsWith("\\\\") || Regex("^[A-Za-z]:[/\\\\]").containsMatchIn(path)
}
