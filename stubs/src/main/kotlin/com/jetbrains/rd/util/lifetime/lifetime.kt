// Stand-in for the host (rd protocol library): called members only.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time that ends once; what is bound to it runs when it ends, last bound first. */
open class Lifetime internal constructor() {
  private val terminationActions = ArrayList<() -> Unit>()
  @Volatile
  internal var terminated: Boolean = false
    private set

  /** Cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(terminationActions) { if (terminated) true else { terminationActions += action; false } }
    if (runNow) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  /** Runs [opening] now and [closing] when this lifetime ends, if it is still alive. */
  fun bracketIfAlive(opening: () -> Unit, closing: () -> Unit) {
    if (terminated) return
    opening()
    onTermination(closing)
  }

  /** Binds [action] and answers true while alive; answers false (and binds nothing) after. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (terminated) return false
    onTermination(action)
    return true
  }

  /** Runs [opening] now and [terminationAction] when this lifetime ends, if it is still alive. */
  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T? {
    if (terminated) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  internal fun terminateInternal() {
    val actions = synchronized(terminationActions) {
      if (terminated) return
      terminated = true
      terminationActions.toList().asReversed().also { terminationActions.clear() }
    }
    actions.forEach { it() }
  }

  companion object {
    /** Never ends. */
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate() = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = !terminated
val Lifetime.isNotAlive: Boolean get() = terminated

/** A lifetime that ends when either ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime {
  val result = LifetimeDefinition()
  onTermination { result.terminate() }
  other.onTermination { result.terminate() }
  return result
}

/** One nested lifetime at a time: the next one ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
  }
}
