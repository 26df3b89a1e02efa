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

/** The characters from [startOffset] (included) to [endOffset] (excluded). */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
}

/** An icon known by its path; nothing is drawn. */
class PathIcon(val path: String) : javax.swing.Icon {
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = path
}

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): javax.swing.Icon = PathIcon(path)
}

object NlsActions {
  @Retention(AnnotationRetention.BINARY)
  annotation class ActionText
}

/** Marks a string that needs no translation. */
@Retention(AnnotationRetention.BINARY)
annotation class NlsSafe
