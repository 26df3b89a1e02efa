package com.intellij.pycharm.pro.customizationJupyter

import com.intellij.openapi.ui.validation.DialogValidation

/**
 * Returns success if an input is valid.
 */
fun <T> Array<DialogValidation.WithParameter<() -> T>>.validate(data: T): Result<T> =
  firstNotNullOfOrNull { validator ->
    validator
      .curry { data }
      .validate()
      ?.let { Result.failure(Exception(it.message)) }
  } ?: Result.success(data)
