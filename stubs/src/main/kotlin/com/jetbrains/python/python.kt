// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python

import com.intellij.openapi.fileTypes.FileType

class PythonFileType private constructor() : FileType {
  override val name: String get() = "Python"
  override val defaultExtension: String get() = "py"

  companion object {
    @JvmField
    val INSTANCE: PythonFileType = PythonFileType()
  }
}

/** A parameter of a known library function: its position among the positional ones (-1: keyword only) and its name. */
class FunctionParameter(val position: Int, val name: String?)
