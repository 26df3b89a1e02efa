// Stand-in for the host (rd reactive primitives of the IDE platform): called members only.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/** Subscribers kept while their lifetime lives. */
open class Subscribers<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun add(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val subscribers = Subscribers<T>()
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = subscribers.add(lifetime, handler)
  override fun fire(value: T) = subscribers.fire(value)
}

/** A value that may be absent. */
class Maybe<out T>(private val present: Boolean, private val content: T?) {
  val asNullable: T? get() = if (present) content else null
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  /** Handlers get the current value at once, then every change. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val subscribers = Subscribers<T>()
  private val changes = Subscribers<Pair<Maybe<T>, T>>()
  private var current: T = initial

  override var value: T
    get() = current
    set(newValue) {
      if (newValue == current) return
      val old = current
      current = newValue
      changes.fire(Maybe(true, old) to newValue)
      subscribers.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    subscribers.add(lifetime, handler)
    handler(current)
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var inner = lifetime.createNested()
    advise(lifetime) {
      inner.terminate()
      inner = lifetime.createNested()
      handler(inner, it)
    }
  }

  fun adviseWithPrev(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) {
    changes.add(lifetime) { (old, new) -> handler(old, new) }
    handler(Maybe(false, null), current)
  }
}

/** An optional value: unset until first set. */
open class OptProperty<T : Any>(initial: T? = null) : Property<T?>(initial) {
  val valueOrNull: T? get() = value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) =
  (this as Property<T>).adviseWithPrev(lifetime, handler)

/** Sets the value for the span of [lifetime], then back to null. */
fun <T : Any> IProperty<T?>.setValue(lifetime: Lifetime, newValue: T) {
  value = newValue
  lifetime.onTermination { if (value == newValue) value = null }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.value = it }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (!v) action(lt) }

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T> {
  class Event<T>(val kind: AddRemove, val index: Int, val value: T) {
    val newValueOpt: T? get() = if (kind == AddRemove.Add) value else null
  }

  /** Handlers see each element already there as added, then every change. */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit)

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) =
    advise(lifetime) { handler(it.kind, it.index, it.value) }

  /** [handler] runs for each element with a lifetime that ends when the element is removed. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val lifetimes = mutableListOf<com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { e ->
      if (e.kind == AddRemove.Add) {
        val lt = lifetime.createNested()
        lifetimes.add(e.index, lt)
        handler(lt, e.index, e.value)
      }
      else lifetimes.removeAt(e.index).terminate()
    }
  }
}

class ViewableList<T> : IViewableList<T>, AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val subscribers = Subscribers<IViewableList.Event<T>>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    subscribers.fire(IViewableList.Event(AddRemove.Add, index, element))
  }

  override fun removeAt(index: Int): T {
    val removed = items.removeAt(index)
    subscribers.fire(IViewableList.Event(AddRemove.Remove, index, removed))
    return removed
  }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    subscribers.add(lifetime, handler)
    items.toList().forEachIndexed { i, v -> handler(IViewableList.Event(AddRemove.Add, i, v)) }
  }
}

/** Runs [handler] once, on the first change, then stops listening. */
fun <T> IViewableList<T>.adviseOnce(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
  val once = lifetime.createNested()
  advise(once) { once.terminate(); handler(it) }
}

/** Keeps [target] holding [transform] of every element of this list. */
fun <T, R> IViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<R>, transform: (T) -> R) =
  view(lifetime) { lt, _, v ->
    val r = transform(v)
    target.add(r)
    lt.onTermination { target.remove(r) }
  }

interface IViewableMap<K, V> : Map<K, V> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

    val newValueOpt: V?
      get() = when (this) {
        is Add -> newValue
        is Update -> newValue
        is Remove -> null
      }
  }

  /** Handlers see each entry already there as added, then every change. */
  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  /** [handler] runs for each entry with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { e ->
      lifetimes.remove(e.key)?.terminate()
      val v = e.newValueOpt ?: return@advise
      val lt = lifetime.createNested()
      lifetimes[e.key] = lt
      handler(lt, java.util.AbstractMap.SimpleImmutableEntry(e.key, v))
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { lt, e: Map.Entry<K, V> -> handler(lt, e.key, e.value) }
}

open class ViewableMap<K, V> : IViewableMap<K, V>, AbstractMutableMap<K, V>() {
  private val items = LinkedHashMap<K, V>()
  private val subscribers = Subscribers<IViewableMap.Event<K, V>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
      override val size: Int get() = items.size
      override fun add(element: MutableMap.MutableEntry<K, V>): Boolean { put(element.key, element.value); return true }
      override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
        val it = items.entries.toList().iterator()
        return object : MutableIterator<MutableMap.MutableEntry<K, V>> {
          var last: K? = null
          override fun hasNext() = it.hasNext()
          override fun next() = it.next().also { last = it.key }
          @Suppress("UNCHECKED_CAST")
          override fun remove() { this@ViewableMap.remove(last as K) }
        }
      }
    }

  override fun put(key: K, value: V): V? {
    val had = items.containsKey(key)
    val old = items.put(key, value)
    @Suppress("UNCHECKED_CAST")
    if (!had) subscribers.fire(IViewableMap.Event.Add(key, value))
    else if (old != value) subscribers.fire(IViewableMap.Event.Update(key, old as V, value))
    return old
  }

  override fun remove(key: K): V? {
    if (!items.containsKey(key)) return null
    @Suppress("UNCHECKED_CAST")
    val old = items.remove(key) as V
    subscribers.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    subscribers.add(lifetime, handler)
    items.toList().forEach { (k, v) -> handler(IViewableMap.Event.Add(k, v)) }
  }
}

/** Keeps [target] holding [transform] of every value of this map, under the same keys. */
fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { lt, e ->
    target[e.key] = transform(e.value)
    lt.onTermination { target.remove(e.key) }
  }
