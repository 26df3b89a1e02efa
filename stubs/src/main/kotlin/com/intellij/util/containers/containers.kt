// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.containers

import com.intellij.openapi.util.Condition
import com.intellij.util.Function
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic fun <K, V> getOrElse(map: Map<K, V>, key: K, defValue: V): V = map[key] ?: defValue
  @JvmStatic fun <T> newSmartList(vararg items: T): MutableList<T> = ArrayList(items.asList())
  @JvmStatic fun <T> emptyList(): List<T> = java.util.Collections.emptyList()
  @JvmStatic fun <T> set(vararg items: T): MutableSet<T> = LinkedHashSet(items.asList())
  /** Drops later repeats from [list] in place. */
  @JvmStatic fun <T> removeDuplicates(list: Collection<T>) {
    val seen = HashSet<T>()
    (list as MutableCollection<T>).removeIf { !seen.add(it) }
  }
  @JvmStatic fun <T> getFirstItem(items: Collection<T>?): T? = items?.firstOrNull()
  @JvmStatic fun <T> find(items: Array<out T>, condition: Condition<in T>): T? = items.firstOrNull { condition.value(it) }
  @JvmStatic fun <T> find(items: Iterable<T>, condition: Condition<in T>): T? = items.firstOrNull { condition.value(it) }
  @JvmStatic fun <K, V> immutableMapBuilder(): ImmutableMapBuilder<K, V> = ImmutableMapBuilder()
  @JvmStatic fun <T> createLockFreeCopyOnWriteList(): MutableList<T> = CopyOnWriteArrayList()

  /** The stand-in keeps its values strongly. */
  @JvmStatic fun <K : Any, V : Any> createConcurrentSoftValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap()

  class ImmutableMapBuilder<K, V> {
    private val map = LinkedHashMap<K, V>()
    fun put(key: K, value: V): ImmutableMapBuilder<K, V> = apply { map[key] = value }
    fun build(): Map<K, V> = java.util.Collections.unmodifiableMap(LinkedHashMap(map))
  }
}

object ContainerUtilRt {
  @JvmStatic fun <T, V> map2List(items: Collection<T>, mapper: Function<in T, out V>): List<V> = items.map { mapper.`fun`(it) }
}

/** A lazy, re-iterable sequence: each iteration runs the chain again. */
open class JBIterable<E> protected constructor(private val source: () -> Iterator<E>) : Iterable<E> {
  override fun iterator(): Iterator<E> = source()

  fun filter(condition: Condition<in E>): JBIterable<E> = JBIterable { iterator().asSequence().filter { condition.value(it) }.iterator() }
  fun <T> filter(cls: Class<T>): JBIterable<T> = JBIterable { iterator().asSequence().filter { cls.isInstance(it) }.map { cls.cast(it) }.iterator() }
  fun <T> transform(f: Function<in E, out T>): JBIterable<T> = JBIterable { iterator().asSequence().map { f.`fun`(it) }.iterator() }
  fun <T> map(f: Function<in E, out T>): JBIterable<T> = transform(f)
  fun <T> flatMap(f: Function<in E, out Iterable<T>>): JBIterable<T> = JBIterable { iterator().asSequence().flatMap { f.`fun`(it) }.iterator() }
  fun toArray(array: Array<E>): Array<E> = java.util.ArrayList(toList()).toArray(array)
  fun append(other: Iterable<E>): JBIterable<E> = JBIterable { (iterator().asSequence() + other.asSequence()).iterator() }
  fun sort(comparator: Comparator<in E>): JBIterable<E> = JBIterable { toList().sortedWith(comparator).iterator() }
  fun find(condition: Condition<in E>): E? = firstOrNull { condition.value(it) }
  fun skip(count: Int): JBIterable<E> = JBIterable { iterator().asSequence().drop(count).iterator() }
  fun first(): E? = iterator().let { if (it.hasNext()) it.next() else null }
  fun last(): E? = lastOrNull()
  /** The only element, or null when there are none or several. */
  fun single(): E? = iterator().let { if (!it.hasNext()) null else it.next().takeIf { _ -> !it.hasNext() } }
  fun isEmpty(): Boolean = !iterator().hasNext()
  fun isNotEmpty(): Boolean = iterator().hasNext()
  fun size(): Int = count()
  fun toList(): List<E> = iterator().asSequence().toList()
  fun toSet(): Set<E> = iterator().asSequence().toCollection(LinkedHashSet())
  fun collect(): JBIterable<E> = toList().let { list -> JBIterable { list.iterator() } }

  /** A condition that may keep state between calls of one iteration. */
  abstract class SCond<T> : Condition<T>

  companion object {
    @JvmStatic fun <E> empty(): JBIterable<E> = JBIterable { emptyList<E>().iterator() }
    @JvmStatic fun <E> of(vararg items: E): JBIterable<E> = from(items.toList())
    @JvmStatic fun <E> from(items: Iterable<E>?): JBIterable<E> =
      items as? JBIterable<E> ?: JBIterable { (items ?: emptyList()).iterator() }
    @JvmStatic fun <E> from(items: Array<out E>?): JBIterable<E> = from(items?.toList())
    @JvmStatic fun <E> generate(first: E?, next: Function<in E, out E?>): JBIterable<E> =
      JBIterable { generateSequence(first) { next.`fun`(it) }.iterator() }
  }
}

enum class TreeTraversal { PRE_ORDER_DFS, LEAVES_DFS }

/**
 * Walks a tree given by a children function. [expand] says which nodes are descended into,
 * [filter] which are kept in the result, and [forceIgnore] which children are skipped entirely.
 */
class JBTreeTraverser<T> private constructor(
  private val children: (T) -> Iterable<T>,
  private val roots: Iterable<T>,
  private val expand: (T) -> Boolean,
  private val filter: (T) -> Boolean,
  private val ignore: (T) -> Boolean,
) {
  constructor(children: Function<in T, out Iterable<T>>) : this({ children.`fun`(it) }, emptyList(), { true }, { true }, { false })

  fun withRoot(root: T?): JBTreeTraverser<T> = withRoots(listOfNotNull(root))
  fun withRoots(roots: Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(children, roots, expand, filter, ignore)
  fun expand(c: Condition<in T>): JBTreeTraverser<T> = JBTreeTraverser(children, roots, { expand(it) && c.value(it) }, filter, ignore)
  fun filter(c: Condition<in T>): JBTreeTraverser<T> = JBTreeTraverser(children, roots, expand, { filter(it) && c.value(it) }, ignore)
  fun expandAndFilter(c: Condition<in T>): JBTreeTraverser<T> = expand(c).filter(c)
  fun forceIgnore(c: Condition<in T>): JBTreeTraverser<T> = JBTreeTraverser(children, roots, expand, filter, { ignore(it) || c.value(it) })

  fun traverse(): JBIterable<T> = traverse(TreeTraversal.PRE_ORDER_DFS)
  fun <C> filter(cls: Class<C>): JBIterable<C> = traverse().filter(cls)

  fun traverse(traversal: TreeTraversal): JBIterable<T> = JBIterable.from(object : Iterable<T> {
    override fun iterator(): Iterator<T> = sequence {
      suspend fun SequenceScope<T>.visit(node: T) {
        val kids = if (expand(node)) children(node).filter { !ignore(it) } else emptyList()
        if (traversal == TreeTraversal.PRE_ORDER_DFS || kids.isEmpty()) if (filter(node)) yield(node)
        for (k in kids) visit(k)
      }
      for (r in roots) visit(r)
    }.iterator()
  })

  companion object {
    @JvmStatic fun <T> from(children: Function<in T, out Iterable<T>>): JBTreeTraverser<T> = JBTreeTraverser(children)
  }
}
/** A set that is small in memory; here a plain hash set. */
class SmartHashSet<T> : HashSet<T>()

/** A map from a key to a collection of values; an absent key reads as an empty collection. */
class MultiMap<K, V> {
  /**
   * Keys here keep insertion order, which the platform's default MultiMap, backed by a plain hash
   * map, does not promise.
   */
  private val map = LinkedHashMap<K, MutableCollection<V>>()
  fun get(key: K): Collection<V> = map[key] ?: emptyList()
  fun getModifiable(key: K): MutableCollection<V> = map.getOrPut(key) { mutableListOf() }
  fun remove(key: K): Collection<V>? = map.remove(key)
  fun entrySet(): MutableSet<MutableMap.MutableEntry<K, MutableCollection<V>>> = map.entries
}

class BidirectionalMap<K, V> : HashMap<K, V>()

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
