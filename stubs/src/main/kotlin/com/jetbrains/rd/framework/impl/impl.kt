// Stand-in for the host (rd protocol of the IDE platform): called members only. Two sides of a
// session live in one process here: each entity may be bound to its counterpart on the other
// side, and what one side sets or fires reaches the other side as a remote change.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/** Tells whether the change being delivered was made on this side. */
class RdReactiveBase {
  @Volatile
  var isLocalChange: Boolean = false
    private set

  internal inline fun <R> delivering(local: Boolean, block: () -> R): R {
    val old = isLocalChange
    isLocalChange = local
    try { return block() } finally { isLocalChange = old }
  }
}

class RdProperty<T>(initial: T) : Property<T>(initial) {
  private val flag = RdReactiveBase()
  private var counterpart: RdProperty<T>? = null
  val isLocalChange: Boolean get() = flag.isLocalChange

  override var value: T
    get() = super.value
    set(newValue) {
      flag.delivering(true) { super.value = newValue }
      counterpart?.receive(newValue)
    }

  private fun receive(newValue: T) = flag.delivering(false) { super.value = newValue }

  /** The wire: binds this property to its counterpart on the other side. */
  fun bind(other: RdProperty<T>) { counterpart = other; other.counterpart = this }
}

class RdSignal<T> : Signal<T>() {
  private val flag = RdReactiveBase()
  private var counterpart: RdSignal<T>? = null
  val isLocalChange: Boolean get() = flag.isLocalChange

  override fun fire(value: T) {
    flag.delivering(true) { super.fire(value) }
    counterpart?.receive(value)
  }

  private fun receive(value: T) = flag.delivering(false) { super.fire(value) }

  fun bind(other: RdSignal<T>) { counterpart = other; other.counterpart = this }
}

class RdMap<K, V> : ViewableMap<K, V>() {
  private var counterpart: RdMap<K, V>? = null

  override fun put(key: K, value: V): V? = super.put(key, value).also { counterpart?.receivePut(key, value) }

  override fun remove(key: K): V? = super.remove(key).also { counterpart?.receiveRemove(key) }

  private fun receivePut(key: K, value: V) { super.put(key, value) }
  private fun receiveRemove(key: K) { super.remove(key) }

  fun bind(other: RdMap<K, V>) { counterpart = other; other.counterpart = this }
}

class RdList<T> : AbstractList<T>(), IViewableList<T> {
  private val delegate = ViewableList<T>()
  private var counterpart: RdList<T>? = null
  override val size: Int get() = delegate.size
  override fun get(index: Int): T = delegate[index]
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) = delegate.advise(lifetime, handler)

  fun add(element: T) { delegate.add(element); counterpart?.delegate?.add(element) }
  fun remove(element: T) { delegate.remove(element); counterpart?.delegate?.remove(element) }

  fun bind(other: RdList<T>) { counterpart = other; other.counterpart = this }
}
