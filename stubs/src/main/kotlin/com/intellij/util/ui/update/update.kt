// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.Timer
import java.util.TimerTask
import javax.swing.JComponent

/** A task of a [MergingUpdateQueue]; tasks with equal ids merge into the last one. */
abstract class Update(val id: Any) : Runnable {
  companion object {
    @JvmStatic
    fun create(id: Any, runnable: Runnable): Update = object : Update(id) { override fun run() = runnable.run() }
  }
}

/** Runs the queued updates [mergingTimeSpan] ms after the last one was queued, once per id. */
class MergingUpdateQueue(val name: String, private val mergingTimeSpan: Int, isActive: Boolean, modalityComponent: JComponent?,
                         parent: Disposable?) : Disposable {
  private val pending = LinkedHashMap<Any, Update>()
  private val timer = Timer(name, true)
  private var task: TimerTask? = null

  init {
    parent?.let { Disposer.register(it, this) }
  }

  @Synchronized
  fun queue(update: Update) {
    pending[update.id] = update
    task?.cancel()
    task = object : TimerTask() { override fun run() = flush() }.also { timer.schedule(it, mergingTimeSpan.toLong()) }
  }

  fun flush() {
    val updates = synchronized(this) { pending.values.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }

  override fun dispose() = timer.cancel()
}
