// Stand-in for the host (rd lifetimes of the IDE platform): called members only.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

/** A span of time: actions registered on it run (last first) when it terminates. */
open class Lifetime internal constructor() {
  private val actions = CopyOnWriteArrayList<() -> Unit>()
  @Volatile
  internal var alive: Boolean = true

  fun onTermination(action: () -> Unit) {
    if (!alive) action() else actions.add(action)
  }

  /** Registers [action] and answers true while alive; answers false (and runs nothing) after. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (!alive) return false
    actions.add(action)
    return true
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { child ->
    if (!alive) child.terminate() else onTermination { child.terminate() }
  }

  /** Runs [opening] now and [terminationAction] when this lifetime ends. */
  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  internal fun terminateNow() {
    if (!alive) return
    alive = false
    actions.toList().asReversed().forEach { it() }
    actions.clear()
  }

  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate() = terminateNow()
}

val Lifetime.isAlive: Boolean get() = alive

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
