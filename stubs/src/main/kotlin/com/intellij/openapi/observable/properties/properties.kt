// Stand-in for the host (IDE platform, observable properties): called members only.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

/** A value that tells its listeners of each change. */
interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

/** An observable value that may be set from any thread. */
class AtomicProperty<T>(initial: T) : ObservableProperty<T> {
  @Volatile
  private var value: T = initial
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value

  fun set(value: T) {
    this.value = value
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) { listeners += listener }
}
