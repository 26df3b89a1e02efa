// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Future

/** The one application: its services, message bus and threads (no UI thread of its own here). */
class Application : ComponentManager() {
  override val level: Service.Level get() = Service.Level.APP

  val isUnitTestMode: Boolean get() = System.getProperty("host.unit.test") == "true"
  val isHeadlessEnvironment: Boolean get() = true

  fun invokeLater(runnable: Runnable) = runnable.run()
  fun invokeLater(runnable: Runnable, state: ModalityState) = runnable.run()
  /** Reads are allowed on every thread here: the stand-in has no read lock. */
  fun assertReadAccessAllowed() {}
  /** Every thread may touch the UI here: the stand-in has no UI thread. */
  fun assertIsDispatchThread() {}
  fun invokeAndWait(runnable: Runnable) = runnable.run()
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun runReadAction(runnable: Runnable) = runnable.run()
  private val writing = ThreadLocal.withInitial { false }
  val isWriteAccessAllowed: Boolean get() = writing.get()
  fun <T> runWriteAction(computable: Computable<T>): T {
    val outer = writing.get()
    writing.set(true)
    try { return synchronized(this) { computable.compute() } } finally { writing.set(outer) }
  }
  fun runWriteAction(runnable: Runnable) = runWriteAction(Computable { runnable.run() })
  /** Any thread holds the write-intent lock here: the stand-in has no locks. */
  fun assertWriteIntentLockAcquired() {}
  fun executeOnPooledThread(runnable: Runnable): Future<*> = standin.host.Background.pool.submit(runnable)
}

object ApplicationManager {
  @Volatile
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: synchronized(this) {
    application ?: Application().also { application = it }
  }
}

suspend fun <T> writeAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })

/** Where the host keeps its settings: `host.config.path`, or a folder in the user's home. */
object PathManager {
  @JvmStatic
  fun getConfigDir(): Path =
    Paths.get(System.getProperty("host.config.path") ?: (System.getProperty("user.home") + "/.host-standin/config"))

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("host.system.path") ?: (System.getProperty("user.home") + "/.host-standin/system")
}

/** Runs [action] under the read lock (the stand-in has none to take). */
suspend fun <T> readAction(action: () -> T): T = action()

object ReadAction {
  @JvmStatic
  fun <T, E : Throwable> compute(computable: () -> T): T = computable()

  /** A read computation run off the UI thread, its result handed to the UI thread. */
  @JvmStatic
  fun <T> nonBlocking(computation: java.util.concurrent.Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(computation)
}

/**
 * Runs [computation] on an executor and hands its result on; a later submission coalesced with an
 * earlier one's key replaces it, and nothing is handed on once the expiring disposable is disposed.
 */
class NonBlockingReadAction<T> internal constructor(private val computation: java.util.concurrent.Callable<T>) {
  private var onUi: ((T) -> Unit)? = null
  private var key: Any? = null
  private var expire: com.intellij.openapi.Disposable? = null

  fun finishOnUiThread(state: ModalityState, consumer: (T) -> Unit): NonBlockingReadAction<T> = apply { onUi = consumer }
  fun coalesceBy(vararg equality: Any): NonBlockingReadAction<T> = apply { key = equality.toList() }
  fun expireWith(parent: com.intellij.openapi.Disposable): NonBlockingReadAction<T> = apply { expire = parent }

  fun submit(executor: java.util.concurrent.Executor): java.util.concurrent.CompletableFuture<T> {
    val mine = Any()
    key?.let { pending[it] = mine }
    return java.util.concurrent.CompletableFuture.supplyAsync({ computation.call() }, executor).whenComplete { value, error ->
      val current = key?.let { pending.remove(it, mine) } ?: true
      val expired = expire?.let { com.intellij.openapi.util.Disposer.isDisposed(it) } ?: false
      if (error == null && current && !expired) onUi?.invoke(value)
    }
  }

  companion object {
    private val pending = java.util.concurrent.ConcurrentHashMap<Any, Any>()
  }
}

object WriteAction {
  @JvmStatic
  fun <E : Throwable> run(runnable: () -> Unit) = runnable()
}

fun <T> runReadAction(block: () -> T): T = block()


/** Runs [runnable] later, after the current event, on the AWT event thread. */
fun invokeLater(runnable: () -> Unit) = javax.swing.SwingUtilities.invokeLater(runnable)

/** Runs on the one UI executor; the stand-in has no UI thread of its own. */
class AppUIExecutor private constructor() {
  companion object {
    @JvmStatic
    fun onWriteThread(): AppUIExecutor = AppUIExecutor()
  }
}

class ModalityState private constructor() {
  companion object {
    @JvmStatic fun defaultModalityState(): ModalityState = ModalityState()
    @JvmStatic fun stateForComponent(component: java.awt.Component): ModalityState = ModalityState()
  }
}
/** The UI thread's dispatcher; the stand-in has no UI thread, so a default one. */
@Suppress("UnusedReceiverParameter")
val kotlinx.coroutines.Dispatchers.EDT: kotlinx.coroutines.CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Default

/** Runs [action] under the write lock. */
fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })

/** The modality as a coroutine context element; the stand-in has one modality. */
fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
