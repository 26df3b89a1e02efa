// Stand-in for the host (IDE platform, rd integration): called members only.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.createLifetime(): Lifetime {
  val definition = LifetimeDefinition()
  Disposer.register(this, object : Disposable { override fun dispose() = definition.terminate() })
  return definition
}

/** A disposable disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable()
  onTermination { Disposer.dispose(disposable) }
  return disposable
}

fun Graphics2D.fill2DRect(rect: Rectangle, color: Color?) {
  val old = this.color
  this.color = color
  fill(rect)
  this.color = old
}

/** A view of this property mapped by [transform], kept up to date while [lifetime] is alive. */
fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, transform: (T) -> R): IPropertyView<R> {
  val mapped = Property(transform(value))
  change.advise(lifetime) { mapped.set(transform(it)) }
  return mapped
}
