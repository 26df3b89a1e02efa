// Stand-in for the host (rd utilities of the IDE platform): called members only.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

/** Adds [value] for the span of [lifetime]; it must not be there already. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "Value already present: $value" }
  add(value)
  lifetime.onTermination { remove(value) }
}

class SwitchLogger(val category: String) {
  private val delegate = com.intellij.openapi.diagnostic.Logger.getInstance(category)
  fun info(message: String) = delegate.info(message)
}

fun getLogger(category: String): SwitchLogger = SwitchLogger(category)

fun SwitchLogger.info(message: () -> Any?) = info(message().toString())

interface ILoggerFactory

/** Process-wide values of a type, the last pushed one current; nothing here reads them, so none is kept. */
class Statics<T : Any> private constructor() {
  fun push(value: T) {}

  companion object {
    fun <T : Any> of(type: KClass<T>): Statics<T> = Statics()
  }
}
