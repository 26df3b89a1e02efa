// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileTypes

interface FileType {
  val name: String
  val defaultExtension: String
}
