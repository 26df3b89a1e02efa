// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

/** Tree of disposables: disposing a parent disposes its children first, each once. */
object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = ConcurrentHashMap.newKeySet<Disposable>()

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    // Registering a child under an already disposed parent disposes the child at once and returns.
    // The platform's Disposer throws an IncorrectOperationException instead.
    if (disposed.contains(parent)) {
      dispose(child)
      return
    }
    children.computeIfAbsent(parent) { mutableListOf() }.let { synchronized(it) { it.add(child) } }
  }

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  @JvmStatic
  fun newDisposable(parent: Disposable): Disposable = newDisposable().also { register(parent, it) }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = disposed.contains(disposable)

  @JvmStatic
  fun dispose(disposable: Disposable) {
    if (!disposed.add(disposable)) return
    children.remove(disposable)?.let { list -> synchronized(list) { list.toList() } }?.asReversed()?.forEach { dispose(it) }
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
  fun set(holder: UserDataHolder?, value: T?) { holder?.putUserData(this, value) }
  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

/** An icon known by its path; nothing is drawn. */
class PathIcon(val path: String) : javax.swing.Icon {
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = path
}


fun interface Condition<T> {
  fun value(t: T): Boolean
}

object Conditions {
  @JvmStatic fun <T> alwaysTrue(): Condition<T> = Condition { true }
  @JvmStatic fun <T> alwaysFalse(): Condition<T> = Condition { false }
  @JvmStatic fun <T> instanceOf(vararg classes: Class<*>): Condition<T> = Condition { t -> classes.any { it.isInstance(t) } }
  @JvmStatic fun <T> not(c: Condition<in T>): Condition<T> = Condition { !c.value(it) }
  @JvmStatic fun <T> and(c1: Condition<in T>, c2: Condition<in T>): Condition<T> = Condition { c1.value(it) && c2.value(it) }
  @JvmStatic fun <A, B> compose(f: com.intellij.util.Function<in A, out B>, c: Condition<in B>): Condition<A> = Condition { c.value(f.`fun`(it)) }
}

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  override fun equals(other: Any?): Boolean = other is Pair<*, *> && other.first == first && other.second == second
  override fun hashCode(): Int = (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)
  override fun toString(): String = "<$first,$second>"

  companion object {
    @JvmStatic fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
  }
}

class Couple<T>(first: T, second: T) : Pair<T, T>(first, second) {
  companion object {
    @JvmStatic fun <T> of(first: T, second: T): Couple<T> = Couple(first, second)
  }
}

class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode(): Int = 31 * startOffset + endOffset
  override fun toString(): String = "($startOffset,$endOffset)"
}

/** A mutable holder of one value. */
class Ref<T>(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
  fun isNull(): Boolean = value == null

  companion object {
    @JvmStatic fun <T> create(): Ref<T> = Ref()
    @JvmStatic fun <T> create(value: T?): Ref<T> = Ref(value)
  }
}

interface Iconable {
  fun getIcon(@IconFlags flags: Int): javax.swing.Icon? = null

  annotation class IconFlags
}

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Exception::class)
  fun compute(): T
}

object NlsActions {
  @Retention(AnnotationRetention.BINARY)
  annotation class ActionText
}

/** Marks a string that needs no translation. */
@Retention(AnnotationRetention.BINARY)
annotation class NlsSafe

fun interface Factory<T> {
  fun create(): T
}

fun interface Computable<T> {
  fun compute(): T
}


/** Something shown with a colour of its own (a data source, a file). */
interface ColoredItem {
  fun getColor(): java.awt.Color?
}

object IconLoader {
  /**
   * Nothing is loaded from the path or the class, so the icon paints nothing and always reports 16
   * by 16. The platform's IconLoader loads the image and takes its size from it.
   */
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): javax.swing.Icon = PathIcon(path)

  /** The icon drawn grayed out, as a disabled action shows it. */
  @JvmStatic
  fun getDisabledIcon(icon: javax.swing.Icon): javax.swing.Icon = object : javax.swing.Icon {
    override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics, x: Int, y: Int) {
      val g2 = g.create() as java.awt.Graphics2D
      try {
        g2.composite = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.4f)
        icon.paintIcon(c, g2, x, y)
      }
      finally {
        g2.dispose()
      }
    }
    override fun getIconWidth(): Int = icon.iconWidth
    override fun getIconHeight(): Int = icon.iconHeight
  }
}
