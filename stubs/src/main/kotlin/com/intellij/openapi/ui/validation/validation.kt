// Stand-in for the host (IDE platform, dialog validation): called members only.
package com.intellij.openapi.ui.validation

import com.intellij.openapi.ui.ValidationInfo

/** A check of a dialog's input: null when it passes. */
fun interface DialogValidation {
  fun validate(): ValidationInfo?

  /** A check of a value that is read when it runs. */
  fun interface WithParameter<T> {
    fun curry(parameter: T): DialogValidation
  }
}

/** Characters a file name can't hold on any of the usual file systems. */
private val BAD_NAME_CHARS = "/\\:*?\"<>|"

val CHECK_NAME_FORMAT: DialogValidation.WithParameter<() -> String> = DialogValidation.WithParameter { name ->
  DialogValidation {
    val text = name()
    when {
      text.isEmpty() -> ValidationInfo("Name can't be empty")
      text.any { it in BAD_NAME_CHARS } || text == "." || text == ".." -> ValidationInfo("Name '$text' is not a valid file name")
      else -> null
    }
  }
}

val CHECK_NO_WHITESPACES: DialogValidation.WithParameter<() -> String> = DialogValidation.WithParameter { name ->
  DialogValidation { if (name().any { it.isWhitespace() }) ValidationInfo("Name can't contain whitespaces") else null }
}
