/*
 * Validation error that appends the cause's message after a colon, but only when that message is
 * non-empty.
 */
package com.intellij.jupyter.py.remote

import org.jetbrains.annotations.Nls

class VerifyJupyterUrlError : RuntimeException {
  constructor(@Nls message: String) : super(message)
  constructor(@Nls message: String, cause: Throwable) :
    super(message + (cause.message?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""), cause)
}
