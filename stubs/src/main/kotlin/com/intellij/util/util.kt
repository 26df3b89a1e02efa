// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)

/** Values handed between the parts of one reference search. */
class ProcessingContext {
  val map: MutableMap<Any, Any?> = HashMap()
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

val application: Application get() = ApplicationManager.getApplication()
