// Stand-in for the host (IDE platform): the plug-ins' background work, which the start waits for
// before it closes the project, as the IDE finishes its tasks before exit.
package standin.host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object Background {
  private val job = SupervisorJob()
  val scope: CoroutineScope = CoroutineScope(job)

  private val lock = Object()
  private var running = 0

  /** The host's pooled threads (`AppExecutorUtil`, `executeOnPooledThread`): daemon threads, whose tasks are counted until they end. */
  val pool = object : ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue(),
                                         { r -> Thread(r, "app pool").apply { isDaemon = true } }) {
    override fun execute(command: Runnable) {
      synchronized(lock) { running++ }
      super.execute {
        try { command.run() } finally { synchronized(lock) { running--; lock.notifyAll() } }
      }
    }
  }

  /**
   * Waits until no background work is left: the coroutines of [scope], the tasks of [pool] and of the
   * common fork-join pool, checked again until none is left (work started meanwhile included).
   */
  fun awaitIdle() = runBlocking {
    while (true) {
      val children = job.children.toList()
      children.forEach { it.join() }
      val pooled = synchronized(lock) { (running > 0).also { while (running > 0) lock.wait() } }
      val common = !ForkJoinPool.commonPool().isQuiescent
      if (common) ForkJoinPool.commonPool().awaitQuiescence(Long.MAX_VALUE, TimeUnit.DAYS)
      if (children.isEmpty() && !pooled && !common) break
    }
  }
}
