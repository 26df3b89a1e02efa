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

  /** [handler] runs for the current value and each change, with a lifetime that ends at the next change. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var inner: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
    advise(lifetime) {
      inner?.terminate()
      val lt = lifetime.createNested().also { nested -> inner = nested }
      handler(lt, it)
    }
  }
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
  private val subscribers = Signal<IViewableList.Event<T>>()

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

  /**
   * Replacing an element fires a removal and then an addition in this stub, while rd's
   * ViewableList fires a single update event for that index.
   */
  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    subscribers.advise(lifetime, handler)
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
  private val subscribers = Signal<IViewableMap.Event<K, V>>()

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
    subscribers.advise(lifetime, handler)
    items.toList().forEach { (k, v) -> handler(IViewableMap.Event.Add(k, v)) }
  }
}

/** Keeps [target] holding [transform] of every value of this map, under the same keys. */
fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { lt, e ->
    target[e.key] = transform(e.value)
    lt.onTermination { target.remove(e.key) }
  }
