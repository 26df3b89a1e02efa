// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString(): String = displayName
}

/** Delivers each call on a topic's publisher to every handler subscribed to that topic. */
class MessageBus {
  private val handlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        else -> topic.toString()
      }
      for ((t, handler) in handlers) {
        if (t !== topic) continue
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })

  internal fun add(topic: Topic<*>, handler: Any) = handlers.add(topic to handler)
  /**
   * Removal goes by handler equality across the whole bus, so a handler subscribed through two
   * connections loses both subscriptions when either connection is disposed; in the IDE each
   * connection removes only its own subscriptions.
   */
  internal fun removeAll(connectionHandlers: List<Any>) = handlers.removeIf { it.second in connectionHandlers }
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val mine = CopyOnWriteArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    mine.add(handler)
    bus.add(topic, handler)
  }

  fun disconnect() = Disposer.dispose(this)

  override fun dispose() {
    bus.removeAll(mine)
  }
}
