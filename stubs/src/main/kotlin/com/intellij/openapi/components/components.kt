// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import standin.host.PluginRegistry
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

/** A container that can create its services off the caller's thread. */
interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T
  /** The scope of the container's coroutines. */
  fun getCoroutineScope(): CoroutineScope
}

/**
 * A container of services: registered ones (plugin.xml) are looked up by interface, light ones
 * (annotated with [Service]) are created on first request. Each is created once.
 */
abstract class ComponentManager : UserDataHolderBase(), Disposable, ComponentManagerEx {
  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T =
    getService(serviceClass) ?: error("no service ${serviceClass.name}")

  override fun getCoroutineScope(): CoroutineScope = coroutineScope

  private val services = ConcurrentHashMap<Class<*>, Any>()
  val messageBus: MessageBus = MessageBus()
  /** The services' scope; as in the IDE, a coroutine that fails is logged, and the others go on. */
  @get:JvmName("coroutineScope")
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + kotlinx.coroutines.CoroutineExceptionHandler { _, e ->
    com.intellij.openapi.diagnostic.Logger.getInstance(javaClass).warn("coroutine failed: $e")
  })
  @Volatile
  var isDisposed: Boolean = false
    private set

  protected abstract val level: Service.Level

  /** The service, or null (as the host's Java signature allows) when none is registered. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val impl = PluginRegistry.serviceImplementation(level, serviceClass)
      ?: serviceClass.takeIf { cls -> cls.getAnnotation(Service::class.java)?.let { it.value.isEmpty() || level in it.value } == true }
      ?: return null as T
    synchronized(services) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = PluginRegistry.instantiate(impl, this)
      services[serviceClass] = instance
      return serviceClass.cast(instance)
    }
  }

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
    services.values.filterIsInstance<Disposable>().forEach { com.intellij.openapi.util.Disposer.dispose(it) }
  }
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java as Class<T?>) ?: error("no service ${T::class.java.name}")

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service()

/** A property of a [BaseState]: its name and whether it holds its default. */
class StoredProperty<T>(val name: String, private val defaultValue: () -> T, @Volatile var value: T) {
  fun isEqualToDefault(): Boolean = value == defaultValue()
}

/** Settings state made of named properties with defaults. */
abstract class BaseState {
  private val properties = mutableListOf<StoredProperty<Any>>()

  @Suppress("FunctionName")
  fun __getProperties(): List<StoredProperty<Any>> = properties

  protected fun <T> property(defaultValue: () -> T) =
    kotlin.properties.PropertyDelegateProvider<BaseState, kotlin.properties.ReadWriteProperty<BaseState, T>> { _, prop ->
      @Suppress("UNCHECKED_CAST")
      val stored = StoredProperty(prop.name, defaultValue, defaultValue()).also { properties += it as StoredProperty<Any> }
      object : kotlin.properties.ReadWriteProperty<BaseState, T> {
        override fun getValue(thisRef: BaseState, property: kotlin.reflect.KProperty<*>): T = stored.value
        override fun setValue(thisRef: BaseState, property: kotlin.reflect.KProperty<*>, value: T) { stored.value = value }
      }
    }
}
