// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.atomic.AtomicLong

/** Which IDE runs: the `idea.platform.prefix` system property, as the IDE's launcher sets it. */
object PlatformUtils {
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isPyCharm(): Boolean = getPlatformPrefix().let { it == "Python" || it == "PyCharmCore" || it == "PyCharmEdu" }

  @JvmStatic
  fun isDataSpell(): Boolean = getPlatformPrefix() == "DataSpell"
}

class SmartList<E> : ArrayList<E>()

/** Modification stamps: each call gives a larger number. */
object LocalTimeCounter {
  private val counter = AtomicLong(System.currentTimeMillis())

  @JvmStatic
  fun currentTime(): Long = counter.incrementAndGet()
}

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)

/** Values handed between the parts of one reference search. */
class ProcessingContext {
  val map: MutableMap<Any, Any?> = HashMap()
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

fun interface Function<P, R> {
  fun `fun`(param: P): R
}

fun interface PairFunction<A, B, R> {
  fun `fun`(a: A, b: B): R
}

fun interface ThrowableConvertor<U, V, T : Throwable> {
  @Throws(Exception::class)
  fun convert(u: U): V
}

fun interface ThrowableRunnable<T : Throwable> {
  @Throws(Exception::class)
  fun run()
}

fun interface Consumer<T> {
  fun consume(t: T)
}

object ArrayUtil {
  @JvmField val EMPTY_STRING_ARRAY: Array<String> = emptyArray()
  @JvmStatic fun <T> indexOf(objects: Array<out T>, o: T): Int = objects.indexOf(o)
  @JvmStatic fun <T> contains(o: T?, vararg objects: T?): Boolean = objects.contains(o)
  @JvmStatic fun <T> getFirstElement(array: Array<T>?): T? = array?.firstOrNull()
}

object ArrayUtilRt {
  @JvmField val EMPTY_STRING_ARRAY: Array<String> = emptyArray()
}

object ObjectUtils {
  @JvmStatic fun <T, R> doIfCast(obj: Any?, clazz: Class<T>, f: java.util.function.Function<in T, out R>): R? =
    if (clazz.isInstance(obj)) f.apply(clazz.cast(obj)) else null
  @JvmStatic fun <T> tryCast(obj: Any?, clazz: Class<T>): T? = if (clazz.isInstance(obj)) clazz.cast(obj) else null
  @JvmStatic fun <T> notNull(value: T?, defaultValue: T): T = value ?: defaultValue
  @JvmStatic fun <T> chooseNotNull(v1: T?, v2: T?): T? = v1 ?: v2
}

object ExceptionUtil {
  @JvmStatic fun getRootCause(t: Throwable): Throwable = generateSequence(t) { it.cause.takeIf { c -> c !== it } }.last()
  /** Throws [t] as it is, checked or not. */
  @JvmStatic fun rethrow(t: Throwable?) { if (t != null) throw t }

  /** [t] or the first of its causes that is a [cls]. */
  @JvmStatic fun <T : Throwable> findCause(t: Throwable?, cls: Class<T>): T? =
    generateSequence(t) { it.cause.takeIf { c -> c !== it } }.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}

object PathUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}

/** Runs requests later; here only which thread a dialog validates on. */
class Alarm {
  enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }
}

object ExceptionUtilRt {
  @JvmStatic fun causedBy(e: Throwable?, cls: Class<*>): Boolean =
    generateSequence(e) { it.cause.takeIf { c -> c !== it } }.any { cls.isInstance(it) }
}

val application: Application get() = ApplicationManager.getApplication()

/** A disposable that cancels this scope when disposed, and that is disposed when the scope ends. */
fun kotlinx.coroutines.CoroutineScope.asDisposable(): com.intellij.openapi.Disposable {
  val job = coroutineContext[kotlinx.coroutines.Job]!!
  val disposable = object : com.intellij.openapi.Disposable {
    override fun dispose() { job.cancel() }
  }
  job.invokeOnCompletion { com.intellij.openapi.util.Disposer.dispose(disposable) }
  return disposable
}

/** A URL: scheme, authority and path; a local file's has the scheme "file" or none. */
interface Url {
  val scheme: String?
  val authority: String?
  val path: String
  val isInLocalFileSystem: Boolean get() = scheme == null || scheme == "file"
  fun toExternalForm(): String = if (scheme == null) path else "$scheme://${authority.orEmpty()}$path"

  /** This URL with [parameters] added to its query. */
  fun addParameters(parameters: Map<String, String>): Url {
    if (parameters.isEmpty()) return this
    val query = parameters.entries.joinToString("&") { (k, v) ->
      java.net.URLEncoder.encode(k, Charsets.UTF_8) + "=" + java.net.URLEncoder.encode(v, Charsets.UTF_8)
    }
    return Urls.parseEncoded(toExternalForm() + (if ('?' in path) "&" else "?") + query)
  }
}

object Urls {
  private data class UrlImpl(override val scheme: String?, override val authority: String?, override val path: String) : Url {
    override fun toString(): String = toExternalForm()
  }

  @JvmStatic
  fun newUrl(scheme: String, authority: String, path: String): Url = UrlImpl(scheme, authority, path)

  @JvmStatic
  fun newLocalFileUrl(path: String): Url = UrlImpl(null, null, path)

  @JvmStatic
  fun newFromVirtualFile(file: com.intellij.openapi.vfs.VirtualFile): Url = UrlImpl("file", "", file.path)

  /** `scheme://authority/path`, or a local path. */
  @JvmStatic
  fun parseEncoded(url: String): Url {
    val at = url.indexOf("://").takeIf { it > 0 } ?: return newLocalFileUrl(url)
    val rest = url.substring(at + 3)
    val slash = rest.indexOf('/').takeIf { it >= 0 } ?: rest.length
    return UrlImpl(url.substring(0, at), rest.substring(0, slash), rest.substring(slash).ifEmpty { "/" })
  }
}

/** Hands each call on its [multicaster] to every listener added. */
class EventDispatcher<T : java.util.EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<T>()

  val multicaster: T = listenerClass.cast(java.lang.reflect.Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
      "equals" -> proxy === args?.get(0); "hashCode" -> System.identityHashCode(proxy); else -> "EventDispatcher multicaster"
    }
    listeners.forEach { method.invoke(it, *(args ?: emptyArray())) }
    null
  })

  /** Adds [listener] until [parentDisposable] is disposed. */
  fun addListener(listener: T, parentDisposable: com.intellij.openapi.Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parentDisposable, object : com.intellij.openapi.Disposable { override fun dispose() { listeners -= listener } })
  }

  companion object {
    @JvmStatic
    fun <T : java.util.EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
