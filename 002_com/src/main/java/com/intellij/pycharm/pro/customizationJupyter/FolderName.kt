/*
 * Wraps a folder name, trimmed on creation and checked against name-format and no-whitespace rules
 * whenever its result is read.
 */
package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.ui.validation.DialogValidation
import com.intellij.openapi.ui.validation.CHECK_NAME_FORMAT
import com.intellij.openapi.ui.validation.CHECK_NO_WHITESPACES

/**
 * This class represents a folder name in IntelliJ IDE, with validation.
 */
@JvmInline
value class FolderName private constructor(private val name: String) {
  val validName: Result<String>
    get() = VALIDATOR.validate(name)

  companion object {
    val VALIDATOR: Array<DialogValidation.WithParameter<() -> String>> = arrayOf(
      CHECK_NAME_FORMAT,
      CHECK_NO_WHITESPACES,
    )

    // Trimming means " data " is stored as "data"; interior spaces remain and fail validation.
    fun create(
      name: String
    ): FolderName = FolderName(name.trim())
  }
}
