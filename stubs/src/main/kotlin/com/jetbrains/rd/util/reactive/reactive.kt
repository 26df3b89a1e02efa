// Stand-in for the host (rd protocol library): called members only.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/** A value that may be absent. */
sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just<T>)?.value
}

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** Calls its subscribers, while their lifetimes are alive, with each value fired. */
open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<Pair<Lifetime, (T) -> Unit>>()

  override fun fire(value: T) {
    for ((lifetime, handler) in handlers) if (lifetime.isAlive) handler(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    val entry = lifetime to handler
    handlers += entry
    lifetime.onTermination { handlers -= entry }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) { this.value = value }
}

/** Holds a value; subscribers get the current value at once, then each change. */
open class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal

  @Volatile
  override var value: T = initial
    set(v) {
      if (field == v) return
      field = v
      signal.fire(v)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    signal.advise(lifetime, handler)
  }
}

/** A property that may have no value yet. */
interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

class OptProperty<T : Any>(initial: T? = null) : IOptPropertyView<T> {
  private val signal = Signal<T>()
  @Volatile
  override var valueOrNull: T? = initial
    private set

  fun set(value: T) {
    valueOrNull = value
    signal.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    valueOrNull?.let { if (lifetime.isAlive) handler(it) }
    signal.advise(lifetime, handler)
  }
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe.Just(cur)
  }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }
