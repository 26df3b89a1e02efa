// Stand-in for the host (IDE platform): the plug-ins' background work, which the start waits for
// before it closes the project, as the IDE finishes its tasks before exit.
package standin.host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

object Background {
  private val job = SupervisorJob()
  val scope: CoroutineScope = CoroutineScope(job)

  /** Waits until no background work is left (work started meanwhile included). */
  fun awaitIdle() = runBlocking {
    while (true) {
      val children = job.children.toList()
      if (children.isEmpty()) break
      children.forEach { it.join() }
    }
  }
}
